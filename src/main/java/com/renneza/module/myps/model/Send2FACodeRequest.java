/*
 * Request body pairing a user id with a two-factor provider name.
 */
package com.renneza.module.myps.model;

public class Send2FACodeRequest {
    public long userId;
    public String provider;

    public Send2FACodeRequest(long userId, String provider) {
        this.userId = userId;
        this.provider = provider;
    }
}
