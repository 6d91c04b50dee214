/*
 * Callback pair for account calls that report only completion or failure.
 */
package com.renneza.module.myps.listener;

public interface GeneralListener {
    void onSuccess();

    void onFailure(Throwable e);
}
