package com.renneza.module.myps.model;

/**
 * The envelope of every answer of the account server: success, or an error with its message.
 */
public class GeneralResponse {
    public boolean success;
    public boolean unAuthorizedRequest;
    public Error error;

    public static class Error {
        public int code;
        public String message;
        public String details;
    }
}
