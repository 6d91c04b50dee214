package com.renneza.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the app's update server (PSUpdater, PSUpdaterWorker, microguard Updater): a JDK
 * HttpServer on 127.0.0.1. Every request is answered with the newest release of the data file
 * (DATA_FILE, a JSON array of {version, versionCode, url, releaseNotes: {language: html}}, read
 * on each request) as {"latestVersion", "latestVersionCode", "url", "releaseNotesUrl": {language:
 * url}}; the release notes themselves are served under /notes/versionCode/language.
 */
public class UpdateServer extends LocalServer {
    public static final String DATA_FILE = "stubs/update-releases.json";

    private final Path dataFile;

    private UpdateServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static UpdateServer start(Path dataFile) throws IOException {
        return new UpdateServer(dataFile);
    }

    /** The URL to store in the client's setting. */
    public String url() {
        return address() + "/latest";
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            Release[] releases = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Release[].class);
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 4 && path[1].equals("notes")) {
                for (Release release : releases) {
                    String notes = release.releaseNotes == null ? null : release.releaseNotes.get(path[3]);
                    if (String.valueOf(release.versionCode).equals(path[2]) && notes != null) {
                        send(exchange, 200, "text/html; charset=utf-8", notes);
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "no release notes");
                return;
            }
            Release latest = null;
            for (Release release : releases) {
                if (latest == null || release.versionCode > latest.versionCode) latest = release;
            }
            if (latest == null) {
                send(exchange, 404, "text/plain", "no release");
                return;
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("latestVersion", latest.version);
            answer.put("latestVersionCode", latest.versionCode);
            answer.put("url", latest.url);
            Map<String, String> notesUrls = new HashMap<>();
            if (latest.releaseNotes != null) {
                String base = address() + "/notes/" + latest.versionCode + "/";
                for (String language : latest.releaseNotes.keySet()) notesUrls.put(language, base + language);
            }
            answer.put("releaseNotesUrl", notesUrls);
            send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static class Release {
        String version;
        int versionCode;
        String url;
        Map<String, String> releaseNotes;
    }
}
