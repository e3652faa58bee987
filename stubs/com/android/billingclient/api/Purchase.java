// Stand-in for Google Play Billing: a purchase the account owns or the store reports.
package com.android.billingclient.api;

import java.util.List;

public class Purchase extends PurchaseHistoryRecord {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final int purchaseState;
    boolean acknowledged;

    /**
     * Built from plain fields, where the library's Purchase is built from the store's purchase
     * JSON and its signature.
     */
    public Purchase(String sku, String purchaseToken, int purchaseState) {
        super(sku, purchaseToken);
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
