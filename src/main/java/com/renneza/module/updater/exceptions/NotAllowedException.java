/*
 * Checked exception signalling that updates are not permitted.
 */
package com.renneza.module.updater.exceptions;

public class NotAllowedException extends Exception {
    public NotAllowedException() {
        super("No updates allowed.");
    }
}
