/*
 * Account user as parsed from the server, exposing only its e-mail address.
 */
package com.renneza.module.myps.model.basic;

public class User {
    private String emailAddress;

    public String getEmailAddress() {
        return emailAddress;
    }
}
