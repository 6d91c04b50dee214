/*
 * Activation request that adds the chosen license's short key to the device fields.
 */
package com.renneza.module.myps.model;

import android.content.Context;

public class ActivateRequest extends FreeActivateRequest {
    public String shortKey;

    public ActivateRequest(Context context, String shortKey) {
        super(context);
        this.shortKey = shortKey;
    }
}
