package com.renneza.module.myps.exceptions;

/**
 * The e-mail address already belongs to an account.
 */
public class TakenAccountException extends Exception {
    public TakenAccountException(String message) {
        super(message);
    }
}
