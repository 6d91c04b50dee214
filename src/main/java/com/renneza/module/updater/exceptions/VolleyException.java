package com.renneza.module.updater.exceptions;

import com.android.volley.VolleyError;

/**
 * Checked exception wrapping the VolleyError of a failed update request.
 */
public class VolleyException extends Exception {
    public VolleyException(VolleyError volleyError) {
        super(volleyError);
    }
}
