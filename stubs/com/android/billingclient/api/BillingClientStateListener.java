// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
