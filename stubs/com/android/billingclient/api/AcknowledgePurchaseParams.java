// Stand-in for Google Play Billing: the purchase to acknowledge.
package com.android.billingclient.api;

/**
 * Holds a token; build skips Play Billing's missing-token check.
 */
public class AcknowledgePurchaseParams {

    private String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
