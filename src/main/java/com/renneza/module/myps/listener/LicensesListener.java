/*
 * Callback for a licenses request: the fetched list on success, or the error.
 */
package com.renneza.module.myps.listener;

import com.renneza.module.myps.model.basic.License;

import java.util.ArrayList;

public interface LicensesListener {
    void onSuccess(ArrayList<License> licenses);

    void onFailure(Throwable e);
}
