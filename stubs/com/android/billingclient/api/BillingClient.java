// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Client of the stand-in store kept by {@link PlayStoreStandIn}. Asynchronous answers are posted
 * to the main looper, as the real library does.
 */
public class BillingClient {

    /** Response codes, with Google's public values. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Always connects: answers OK through onBillingSetupFinished. */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** Answers OK with the purchases still owned, that is made and not yet consumed. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = ProductType.INAPP.equals(params.getProductType())
                ? PlayStoreStandIn.ownedPurchases()
                : new ArrayList<>();
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                Collections.unmodifiableList(owned)));
    }

    /** Answers OK with the details of the known products only; unknown ids are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = PlayStoreStandIn.product(product.getProductId());
            if (details != null && details.getProductType().equals(product.getProductType())) {
                found.add(details);
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                Collections.unmodifiableList(found)));
    }

    /**
     * Returns OK at once (the flow was launched), then reports the outcome to the
     * PurchasesUpdatedListener: USER_CANCELED with null purchases, or, when
     * {@link PlayStoreStandIn#paid} is set, OK with one PURCHASED purchase of the first product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list == null || list.isEmpty() || list.get(0).getProductDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details given");
        }
        if (PlayStoreStandIn.paid) {
            Purchase purchase = new Purchase(
                    UUID.randomUUID().toString(),
                    Collections.singletonList(list.get(0).getProductDetails().getProductId()),
                    Purchase.PurchaseState.PURCHASED,
                    params.getObfuscatedAccountId());
            PlayStoreStandIn.own(purchase);
            deliverPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        } else {
            deliverPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Does the work of the ktx extension consumePurchase. */
    ConsumeResult consumeNow(ConsumeParams params) {
        String token = params.getPurchaseToken();
        BillingResult result = PlayStoreStandIn.consume(token)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        return new ConsumeResult(result, token);
    }

    private void deliverPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
