package com.renneza.module.myps.model.basic;

/**
 * The best Google Play purchase of this app, handed to the account server for a license.
 */
public class GPlayPurchase {
    private final String purchaseToken;
    private final String productId;

    public GPlayPurchase(String purchaseToken, String productId) {
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }
}
