/*
 * Wraps a file in a FileProvider content URI and offers it to other apps through the share
 * chooser.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares a file of the cache through the FileProvider registered in the manifest.
 */
public class FileShareHelper {
    /**
     * Must equal the provider authority in the manifest. getUriForFile throws
     * IllegalArgumentException otherwise, or for a file outside its configured paths.
     */
    public static final String AUTHORITY = "com.renneza.microguardfree.mglibrary.files";

    public static void shareFile(Context context, File file, String title, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, AUTHORITY, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
