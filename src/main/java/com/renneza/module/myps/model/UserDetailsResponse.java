/*
 * Server envelope whose result wraps one User, so callers read result.user.
 */
package com.renneza.module.myps.model;

import com.renneza.module.myps.model.basic.User;

public class UserDetailsResponse extends GeneralResponse {
    public Result result;

    public static class Result {
        public User user;
    }
}
