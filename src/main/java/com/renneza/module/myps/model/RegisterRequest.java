/*
 * Registration request body: the constructor copies its arguments into the fields and reuses the
 * e-mail address as userName, so callers give no separate user name.
 */
package com.renneza.module.myps.model;

public class RegisterRequest {
    public String name;
    public String surname;
    public String userName;
    public String emailAddress;
    public String password;
    public boolean marketing;

    public RegisterRequest(String name, String surname, String emailAddress, String password, boolean marketing) {
        this.name = name;
        this.surname = surname;
        this.userName = emailAddress;
        this.emailAddress = emailAddress;
        this.password = password;
        this.marketing = marketing;
    }
}
