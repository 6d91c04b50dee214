/*
 * Holds a single flag, the protection state given at construction.
 */
package com.renneza.microguard.utility;

public class BackFromCall {
    public boolean previousProtectionEnabled;

    public BackFromCall(boolean enabled) {
        this.previousProtectionEnabled = enabled;
    }
}
