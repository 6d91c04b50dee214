/*
 * Holds an update description that Gson maps from JSON keys: the latest version name and code, a
 * download URL and release-notes URLs keyed by language, with a lookup that falls back to English.
 */
package com.renneza.module.updater.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class UpdaterResponse {
    @SerializedName("latestVersion")
    public String latestVersion;
    @SerializedName("latestVersionCode")
    public int latestVersionCode;
    @SerializedName("url")
    public String url;
    @SerializedName("releaseNotesUrl")
    public HashMap<String, String> releaseNotesUrl;

    /**
     * Returns the URL stored under the given language key, or else the "en" entry; HashMap.get
     * yields null when neither key exists.
     */
    public String getReleaseNotesUrl(String languageCode) throws Exception {
        if (releaseNotesUrl.containsKey(languageCode)) {
            return releaseNotesUrl.get(languageCode);
        } else {
            return releaseNotesUrl.get("en");
        }
    }

    @Override
    public String toString() {
        return "UpdaterResponse{" +
                "latestVersion='" + latestVersion + '\'' +
                ", latestVersionCode=" + latestVersionCode +
                ", url='" + url + '\'' +
                ", releaseNotesUrl='" + releaseNotesUrl + '\'' +
                '}';
    }
}
