package com.renneza.microguard.modules.appchecker.detectors;

public interface Detector {
    /**
     * The package in the foreground, or null when it cannot be told.
     */
    String getForegroundApp();
}
