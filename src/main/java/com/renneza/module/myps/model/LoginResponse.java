package com.renneza.module.myps.model;

import java.util.List;

/**
 * Answer of Authenticate and RefreshToken. It is stored as JSON by SessionManager, together with
 * the time it was received (dateBase), from which both tokens' validity is counted.
 */
public class LoginResponse extends GeneralResponse {
    public Result result;

    public static class Result {
        public String accessToken;
        public int expireInSeconds;
        public String refreshToken;
        public int refreshTokenExpireInSeconds;
        public long userId;
        public boolean requiresTwoFactorVerification;
        public List<String> twoFactorAuthProviders;
        public long dateBase;

        public void setDateBase() {
            dateBase = System.currentTimeMillis();
        }

        public boolean isTokenValid() {
            return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() < dateBase + expireInSeconds * 1000L;
        }

        public boolean isRefreshTokenValid() {
            return refreshToken != null && !refreshToken.isEmpty() && System.currentTimeMillis() < dateBase + refreshTokenExpireInSeconds * 1000L;
        }
    }
}
