package com.renneza.module.myps;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * The module's own log: each line is appended, with its date, to myps.log in the app's files.
 */
class LogFile {
    static void write(Context context, String text) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "myps.log"), true)) {
            writer.write(new Date() + ": " + text + "\n");
        } catch (Throwable ignored) {
        }
    }
}
