// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Control surface of the stand-in store. The host example or a test registers products here,
 * and tests flip {@link #paid} to make purchase flows succeed.
 */
public final class PlayStoreStandIn {

    /** When true, launchBillingFlow ends in a PURCHASED purchase; when false (default) the user cancels. */
    public static volatile boolean paid = false;

    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();

    private PlayStoreStandIn() {
    }

    /** Makes an in-app product known to the store; registering the same id again replaces it. */
    public static synchronized void addProduct(String productId, long priceMicros, String currencyCode) {
        PRODUCTS.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currencyCode)));
    }

    /** Forgets all products and owned purchases and sets {@link #paid} back to false. */
    public static synchronized void reset() {
        PRODUCTS.clear();
        OWNED.clear();
        paid = false;
    }

    static synchronized ProductDetails product(String productId) {
        return PRODUCTS.get(productId);
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(OWNED.values());
    }

    static synchronized void own(Purchase purchase) {
        OWNED.put(purchase.getPurchaseToken(), purchase);
    }

    /** Returns true when the token belonged to an owned purchase, which is now gone. */
    static synchronized boolean consume(String purchaseToken) {
        return purchaseToken != null && OWNED.remove(purchaseToken) != null;
    }
}
