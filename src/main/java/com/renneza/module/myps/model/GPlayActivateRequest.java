/*
 * Activation request carrying a Google Play purchase's token and product id alongside the device
 * fields set by the superclass.
 */
package com.renneza.module.myps.model;

import android.content.Context;

import com.renneza.module.myps.model.basic.GPlayPurchase;

public class GPlayActivateRequest extends FreeActivateRequest {
    public String purchaseToken;
    public String productId;

    public GPlayActivateRequest(Context context, GPlayPurchase purchase) {
        super(context);
        purchaseToken = purchase.getPurchaseToken();
        productId = purchase.getProductId();
    }
}
