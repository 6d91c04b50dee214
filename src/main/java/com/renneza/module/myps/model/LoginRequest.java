/*
 * Login request body: the e-mail fills the user-name-or-e-mail field beside the password and
 * two-factor code, and rememberClient starts out true.
 */
package com.renneza.module.myps.model;

public class LoginRequest {
    public String userNameOrEmailAddress;
    public String password;
    public String twoFactorVerificationCode;
    public boolean rememberClient = true;

    public LoginRequest(String email, String password, String twoFactorVerificationCode) {
        this.userNameOrEmailAddress = email;
        this.password = password;
        this.twoFactorVerificationCode = twoFactorVerificationCode;
    }
}
