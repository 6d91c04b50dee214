package com.renneza.module.myps.exceptions;

/**
 * The e-mail address already belongs to an account of the web shop; it is registered on the web page.
 */
public class ShopifyAccountException extends Exception {
    public ShopifyAccountException(String message) {
        super(message);
    }
}
