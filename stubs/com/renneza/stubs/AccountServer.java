package com.renneza.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the account and license server of module.myps (ApiService): a JDK HttpServer on
 * 127.0.0.1 that refuses every request. Each one, whatever its path or body, is answered HTTP 401
 * with the server's error envelope; it never logs in, registers, sends a mail, lists a license or
 * gives an activation. It keeps the paths it was asked for, so a test can see that a request
 * reached it.
 */
public class AccountServer extends LocalServer {
    private static final String REFUSAL = "{\"result\":null,\"success\":false,\"error\":{\"code\":0,\"message\":\"Request refused\",\"details\":null},\"unAuthorizedRequest\":true,\"__abp\":true}";

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AccountServer() throws IOException {
    }

    /** Starts on a free port of 127.0.0.1. */
    public static AccountServer start() throws IOException {
        return new AccountServer();
    }

    /** The base URL to store in the client's setting (MYPS.KEY_SERVER_URL). */
    public String url() {
        return address() + "/";
    }

    /** The paths asked for so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        send(exchange, 401, "application/json; charset=utf-8", REFUSAL);
    }
}
