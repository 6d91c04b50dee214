package com.renneza.deepdetective.cloud;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Utility;
import com.renneza.microguard.TinyDB;

/**
 * Each value is stored reversed with every character shifted down by two; the getters undo this
 * with Utility.reverse and two Utility.increase calls.
 * The settings below (default SharedPreferences) point the requests at another server, such as the
 * stand-in on this machine, when present.
 */
public class Auth {
    /**
     * Base URL of the signature cloud; the token is requested from base + "/token" and the entries
     * from base + "/entries".
     */
    public static final String KEY_CLOUD_URL = "deepdetective_cloud_url";
    public static final String KEY_UPDATE_URL_1 = "update_url_1";
    public static final String KEY_UPDATE_URL_2 = "update_url_2";

    private static String getSetting(String key, String defaultValue) {
        try {
            return new TinyDB(DeepDetective.getInstance().getContext()).getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getUpdateUrl1() {
        return getSetting(KEY_UPDATE_URL_1, "https://updates.example/1/latest");
    }

    public static String getUpdateUrl2() {
        return getSetting(KEY_UPDATE_URL_2, "https://updates.example/2/latest");
    }

    static String getTokenA() {
        return Utility.reverse(Utility.increase(Utility.increase("gn_qn")));
    }

    static String getTokenB() {
        return Utility.reverse(Utility.increase(Utility.increase("|WJv6(Ou5^H*oI]L")));
    }

    public static String getTokenUrl() {
        String server = getSetting(KEY_CLOUD_URL, null);
        if (server != null) return server + "/token";
        return Utility.increase(Utility.increase(Utility.reverse("lcimr+rce-gn_-kma,p_rqracrmpn,gn_--8qnrrf")));
    }

    public static String getUrl() {
        String server = getSetting(KEY_CLOUD_URL, null);
        if (server != null) return server + "/entries";
        return Utility.increase(Utility.increase(Utility.reverse("qce_ia_n+ctgracrcb+nccb+rce-gn_-kma,p_rqracrmpn,gn_--8qnrrf")));
    }
}
