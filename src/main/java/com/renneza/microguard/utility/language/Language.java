/*
 * Keeps the app's language code under the key "language" in TinyDB and applies it as a Locale to
 * both the JVM default and a context's resources. An instance records the stored code when it is
 * built, and check calls its listener once that stored value no longer matches. The no-argument
 * static methods use DeviceStatus.getInstance() as their context.
 */
package com.renneza.microguard.utility.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Language {

    /**
     * Fallback code used when nothing is stored or the device language is not supported.
     */
    public static final String defaultLocale = "en";

    private Context context;
    /**
     * The initializer is overwritten in the constructor by the stored value.
     */
    private String currentLanguage = defaultLocale;
    private ChangeListener listener;

    public Language(Context context, @Nullable ChangeListener listener) {
        this.context = context;
        this.listener = listener;

        // This is a snapshot: later writes to the stored "language" value are seen by check.
        currentLanguage = getLanguage(context);
    }

    /**
     * The stored language of the app, read through the Application context.
     */
    public static String getLanguage() {
        return getLanguage(DeviceStatus.getInstance());
    }

    public static Locale getLocale() {
        return getLocale(DeviceStatus.getInstance());
    }

    /**
     * The snapshot is never refreshed, so after one change every later call to check fires the
     * listener again. A null listener makes this a no-op.
     */
    public void check() {
        if (!currentLanguage.equals(getLanguage(context))) {
            if (listener != null) {
                listener.onLanguageChanged();
            }
        }
    }

    public static Locale getLocale(Context context) {
        try {
            return new Locale(getLanguage(context));
        } catch (Exception e) {
            // Any exception while building the Locale falls back to the device default.
            return Locale.getDefault();
        }
    }

    public static String getLanguage(Context context) {
        // Returns "en" when the key is absent, but unlike load(Context) it does not store that
        // value.
        return new TinyDB(context).getString("language", defaultLocale);
    }

    public void load() {
        load(context);
    }

    public static void load(Context context) {
        String locale;

        TinyDB tinyDB = new TinyDB(context);
        // A null default tells "never stored" apart from any stored code.
        locale = tinyDB.getString("language", null);
        if (locale == null) {
            // For example, a device language of "de" is stored as-is if it is listed in
            // supported_lang, and an unlisted one such as "ja" is stored as "en". Either way,
            // later calls read the stored value.
            locale = Locale.getDefault().getLanguage();
            List<String> supportedLanguages = Arrays.asList(context.getResources().getStringArray(R.array.supported_lang));
            if (supportedLanguages.contains(locale)) tinyDB.putString("language", locale);
            else {
                locale = defaultLocale;
                tinyDB.putString("language", locale);
            }
        }

        load(context, locale);
    }

    /**
     * Applies the language code both as the JVM default and to this context's resources. Each
     * guarded step is skipped without stopping the rest if its call throws.
     */
    public static void load(Context context, String language) {
        Locale locale = new Locale(language);
        try {
            Locale.setDefault(locale);
        } catch (Exception ignored) {
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Sets both the older public field and setLocale; setLocale does not exist before API 17,
        // which the NoSuchMethodError guard allows for.
        configuration.locale = locale;
        try {
            configuration.setLocale(locale);
        } catch (NoSuchMethodError ignored) {
        }
        // This updates the given context's resources in place, so strings read from it afterwards
        // use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        try {
            context.getApplicationContext().createConfigurationContext(configuration);
        } catch (NoSuchMethodError ignored) {
        }
    }

    public static int getFlag(String locale) {
        // Codes that have no case, including "en", fall to default and get the USA flag; for
        // example, "de" gives the Germany flag and "pt" gives the USA one.
        switch (locale) {
            default:
                return R.drawable.vector_flag_usa;
            case "es":
                return R.drawable.vector_flag_spain;
            case "fr":
                return R.drawable.vector_flag_france;
            case "it":
                return R.drawable.vector_flag_italy;
            case "ru":
                return R.drawable.vector_flag_russia;
            case "sr":
                return R.drawable.vector_flag_serbia;
            case "de":
                return R.drawable.vector_flag_germany;
            case "cs":
                return R.drawable.vector_flag_czech;
        }
    }

    public interface ChangeListener {
        void onLanguageChanged();
    }
}
