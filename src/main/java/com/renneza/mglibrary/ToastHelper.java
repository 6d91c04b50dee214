/*
 * Shows short toasts and moves the log out of the app. copyLog takes the text already on screen in
 * a TextView, while exportLogs writes the stored "Logfile_today" string list to a cache file and
 * returns the outcome together with the file as an ExportResult.
 */
package com.renneza.mglibrary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Short messages, and the log's copy and export.
 */
public class ToastHelper {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same toast as show; both names stay so that callers using either one keep working.
     */
    public static void showMessage(Context context, String text) {
        show(context, text);
    }

    /**
     * Copies the shown log to the clipboard.
     */
    public static void copyLog(Context context, TextView logfile) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the app's name; the content is whatever the TextView shows at the
        // moment of the call, not the stored log.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), logfile.getText()));
    }

    /**
     * Writes today's log to a file in the cache, which FileShareHelper can hand on.
     */
    public static ExportResult exportLogs(Context context) {
        // The name is fixed, and FileWriter without append truncates, so each export replaces the
        // previous file.
        File file = new File(context.getCacheDir(), "logfile.txt");
        try (FileWriter writer = new FileWriter(file)) {
            // One line per stored entry, each ended by a newline; an empty list gives an empty
            // file that still counts as success.
            for (String entry : new PreferenceStore(context).getStringList("Logfile_today")) {
                writer.write(entry + "\n");
            }
            return new ExportResult(true, file);
        } catch (IOException e) {
            // The file is returned on failure too and may hold part of the log, so callers must
            // check isSuccess before using it.
            return new ExportResult(false, file);
        }
    }

    /**
     * An immutable pair of outcome and file; the package-private constructor means only code in
     * this package creates one.
     */
    public static class ExportResult {
        private final boolean success;
        private final File file;

        ExportResult(boolean success, File file) {
            this.success = success;
            this.file = file;
        }

        public boolean isSuccess() {
            return success;
        }

        public File getFile() {
            return file;
        }
    }
}
