// Stand-in for Google Play Billing: what the store calls when a purchase is acknowledged, or not.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
