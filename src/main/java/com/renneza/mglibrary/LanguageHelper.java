/*
 * Shows the supported languages as a list. On a pick, it saves the code, loads it and recreates
 * the activity so the new texts appear.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renneza.microguard.utility.language.Language;

import java.util.Locale;

/**
 * The language picker of the old settings; the choice is stored under "language" as the new
 * generation reads it.
 */
public class LanguageHelper {
    private static final String[] LANGUAGES = {"en", "de", "it", "es", "ru", "cs"};

    public static void showLanguageDialog(final Activity activity) {
        String[] names = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            // Each name is shown in its own language, so de appears as Deutsch.
            names[i] = locale.getDisplayName(locale);
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index and matches the LANGUAGES order. Saving before
                        // recreate lets the rebuilt activity find the choice.
                        new PreferenceStore(activity).putString("language", LANGUAGES[which]);
                        Language.load(activity, LANGUAGES[which]);
                        activity.recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
