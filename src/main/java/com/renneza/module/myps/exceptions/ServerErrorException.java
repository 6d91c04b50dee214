package com.renneza.module.myps.exceptions;

/**
 * The account server failed (HTTP 5xx).
 */
public class ServerErrorException extends Exception {
    public ServerErrorException(String message) {
        super(message);
    }
}
