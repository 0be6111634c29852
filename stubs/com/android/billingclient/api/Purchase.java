// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String purchaseToken;
    private final List<String> products;
    private final int purchaseState;
    private final String obfuscatedAccountId;

    /**
     * The real Purchase is parsed from JSON plus a signature and also gives order id, purchase
     * time, acknowledgement and account identifiers, none of which this stub offers.
     */
    Purchase(String purchaseToken, List<String> products, int purchaseState, String obfuscatedAccountId) {
        this.purchaseToken = purchaseToken;
        this.products = List.copyOf(products);
        this.purchaseState = purchaseState;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    @Override
    public String toString() {
        return "Purchase{products=" + products + ", purchaseState=" + purchaseState
                + ", purchaseToken='" + purchaseToken + "', obfuscatedAccountId='" + obfuscatedAccountId + "'}";
    }
}
