// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api;

public final class ConsumeResult {
    private final BillingResult billingResult;
    private final String purchaseToken;

    ConsumeResult(BillingResult billingResult, String purchaseToken) {
        this.billingResult = billingResult;
        this.purchaseToken = purchaseToken;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "ConsumeResult(billingResult=" + billingResult + ", purchaseToken=" + purchaseToken + ")";
    }
}
