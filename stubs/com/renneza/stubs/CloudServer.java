package com.renneza.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the Deep Detective signature cloud (deepdetective Cloud and DownloadSignWorker): a
 * JDK HttpServer on 127.0.0.1. POST /token with the form fields user and pass gives out a new token
 * ({"success":true,"token":...}). POST /entries with the JSON body {"token","version"} answers,
 * for a token it gave out, {"success":true,"version":"dd-N","packages":{key:{"malware":name}},
 * "removed_packages":[key...]} with the changes made after the client's version ("dd-M" or
 * "dd-live-M"), and {"success":false,"message":"Invalid token"} otherwise. The changes come from
 * the data file (read on each request): a JSON array of {"version":int, "key": package name, SHA-1
 * or SHA-256, "malware": name}, where an entry without malware removes the key. N is the highest
 * version in the file.
 */
public class CloudServer extends LocalServer {
    public static final String DATA_FILE = "stubs/cloud-signatures.json";

    private final Path dataFile;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private CloudServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static CloudServer start(Path dataFile) throws IOException {
        return new CloudServer(dataFile);
    }

    /** The base URL to store in the client's setting (Auth.KEY_CLOUD_URL). */
    public String url() {
        return address();
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes every token given out so far invalid, as an expired one. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> answer = new LinkedHashMap<>();
            if (path.equals("/token")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
                }
                boolean given = !form.getOrDefault("user", "").isEmpty() && !form.getOrDefault("pass", "").isEmpty();
                answer.put("success", given);
                if (given) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.put("token", token);
                } else {
                    answer.put("message", "Missing user or pass");
                }
            } else if (path.equals("/entries")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String token = request.has("token") ? request.get("token").getAsString() : "";
                if (!tokens.contains(token)) {
                    answer.put("success", false);
                    answer.put("message", "Invalid token");
                } else {
                    answer = entries(versionNumber(request.has("version") ? request.get("version").getAsString() : ""));
                }
            } else {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** "dd-12" and "dd-live-12" give 12; anything else gives 0. */
    private static int versionNumber(String version) {
        try {
            return Integer.parseInt(version.substring(version.lastIndexOf('-') + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Map<String, Object> entries(int clientVersion) throws IOException {
        Change[] changes = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Change[].class);
        Arrays.sort(changes, (a, b) -> Integer.compare(a.version, b.version));
        int latest = 0;
        // The last change of each key after the client's version decides whether it is added or removed.
        Map<String, String> lastChange = new LinkedHashMap<>();
        for (Change change : changes) {
            latest = Math.max(latest, change.version);
            if (change.version > clientVersion) {
                lastChange.remove(change.key);
                lastChange.put(change.key, change.malware);
            }
        }
        Map<String, Object> packages = new LinkedHashMap<>();
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, String> entry : lastChange.entrySet()) {
            if (entry.getValue() == null) {
                removed.add(entry.getKey());
            } else {
                Map<String, String> signature = new HashMap<>();
                signature.put("malware", entry.getValue());
                packages.put(entry.getKey(), signature);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("version", "dd-" + latest);
        answer.put("packages", packages);
        answer.put("removed_packages", removed);
        return answer;
    }

    private static class Change {
        int version;
        String key;
        String malware;
    }
}
