package com.renneza.module.updater.listener;

/**
 * Callbacks of PSUpdater. isAllowed gates every check, getLocale picks the release notes language.
 */
public interface PSUpdateListener {
    void onUpdate();

    void onError(Exception e);

    boolean isAllowed();

    String getLocale();
}
