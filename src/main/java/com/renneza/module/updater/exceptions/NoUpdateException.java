/*
 * Checked exception signalling that no update is available.
 */
package com.renneza.module.updater.exceptions;

public class NoUpdateException extends Exception {
    public NoUpdateException() {
        super("No update available.");
    }
}
