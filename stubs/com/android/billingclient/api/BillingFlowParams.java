// Stand-in for Google Play Billing: the product to buy.
package com.android.billingclient.api;

/**
 * Holds SkuDetails; unlike Play Billing, no separate Builder.
 */
public class BillingFlowParams {

    private SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
