/*
 * Request body carrying only the refresh token for a token refresh.
 */
package com.renneza.module.myps.model;

public class LoginRefreshRequest {
    public String refreshToken;

    public LoginRefreshRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
