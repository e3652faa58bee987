// Stand-in for Google Play Billing's client and the store behind it: a catalogue of products and the purchases the account owns.
// It connects at once and answers unpaid; only a test's own call adds an owned purchase or reports a paid one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google Play Billing, every answer here is given synchronously inside the call, before it
 * returns, and the context is ignored.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final List<SkuDetails> catalogue = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();

    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and always reports OK. The real client connects to the Play service and
        // answers later.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (params.getSkusList().contains(details.getSku()))
                found.add(details);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen. The listener is called before returning, with null purchases and
     * only USER_CANCELED or ITEM_ALREADY_OWNED. The real flow returns and reports the outcome
     * later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(params.getSkuDetails().getSku()))
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            // Marks matching owned purchases acknowledged in place. An unknown token gives
            // ITEM_NOT_OWNED.
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }
}
