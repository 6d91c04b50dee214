package com.renneza.module.myps.model;

public class RegisterResponse extends GeneralResponse {
    public Result result;

    public static class Result {
        /** False while the new account's mail address is not confirmed. */
        public boolean canLogin;
    }
}
