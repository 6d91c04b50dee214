/*
 * Holds the enum of reasons a package can be flagged.
 */
package com.renneza.deepdetective.spyware;

public class SpywareReason {

    public enum Type {
        onSpywareList,
        unknownInstaller,
        neverScanned,
        autoSiganturesOff
    }
}
