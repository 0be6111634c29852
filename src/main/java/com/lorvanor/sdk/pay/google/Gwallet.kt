/*
 * Wraps Google Play Billing for one-time (INAPP) products. init creates the client, stores one pay
 * listener and connects. queryProducts fetches product details, and launchBilling starts a
 * purchase. Results arrive later in purchasesUpdatedListener, where each bought item is consumed
 * by handlePurchase and reported as VerifyOrders. billingClient and listener are lateinit, so init
 * must run first; any other call before it throws UninitializedPropertyAccessException.
 */
package com.lorvanor.sdk.pay.google

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Gwallet {

    /**
     * Built by init and used by every other method; a second init replaces it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The single receiver of all purchase outcomes, both from live flows and from the restore
     * query.
     */
    private lateinit var listener: GwalletPayListener

    /**
     * Receives the results of flows started by launchBilling; the BillingResult returned there
     * only says whether the flow opened.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.d("Gwallet", "onPurchasesUpdated - purchases : $purchases")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list produces no callback at all.
                if (purchases != null) {
                    // Each purchase is reported on its own, so one batch can produce several
                    // listener calls.
                    for (purchase in purchases) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                // Consuming is a suspend call, so it runs in a fresh IO coroutine;
                                // success or failure is then delivered on an IO thread, in no
                                // fixed order across purchases.
                                CoroutineScope(Dispatchers.IO).launch {
                                    handlePurchase(purchase)
                                }
                            }
                            // Pending purchases are not consumed here and are reported as an
                            // OrderIsPending failure.
                            Purchase.PurchaseState.PENDING -> {
                                // Handle pending
                                Log.e("Gwallet", "onPurchasesUpdated: PENDING")
                                listener.failed(
                                    Errors(
                                        GCError.OrderIsPending,
                                        purchase.toString()
                                    )
                                )
                            }
                            else -> {
                                Log.e("Gwallet", "onPurchasesUpdated - purchase: $purchase")
                                listener.failed(
                                    Errors(
                                        GCError.GooglePayFailed,
                                        purchase.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Cancellation goes to cancel(), never to failed().
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.e("Gwallet", "onPurchasesUpdated: USER_CANCELED")
                // The user cancelled the purchase flow.
                listener.cancel()
            }
            else -> {
                // Handle any other error codes.
                Log.e("Gwallet", "onPurchasesUpdated - billingResult: $billingResult")
                listener.failed(
                    Errors(
                        GCError.GooglePayFailed,
                        billingResult.toString()
                    )
                )
            }
        }
    }

    fun init(context: Context, listener: GwalletPayListener) {
        this.listener = listener
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // The connection is asynchronous and nothing waits for it, so billing calls made before
        // setup finishes run against an unconnected client.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup fires payInitSuccess and the restore query; any other setup
                // code produces no event and no retry.
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    Log.i("Gwallet", "onBillingSetupFinished: ${billingResult.responseCode}")
                    val params = hashMapOf(
                        "gc_pay_init_type" to "google"
                    )
                    GCCore.event?.payInitSuccess(params)
                    // Picks up purchases that were completed but never consumed, such as when the
                    // app died mid-flow, and runs each through handlePurchase.
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("Gwallet", "onBillingServiceDisconnected: Pay Connection Failed")
                val param = hashMapOf(
                    "gc_pay_init_type" to "google",
                    "gc_pay_init_err" to "Pay Connection Failed"
                )
                GCCore.event?.payInitFailed(param)
                // Reconnects at once with this same state listener, so every successful reconnect
                // fires payInitSuccess and queryPurchases again.
                billingClient.startConnection(this)
            }
        })
    }

    /**
     * Consumes first, then reports, so the item can be bought again. Only the first product ID is
     * kept: a purchase of "gem_100" with token "abc" becomes VerifyOrders("gem_100", "abc").
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        Log.d("Gwallet", "handlePurchase - purchase: $purchase")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The suspending ktx extension returns a ConsumeResult, whose billingResult decides the
        // outcome.
        val result = billingClient.consumePurchase(consumeParams)
        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val verify = VerifyOrders(
                purchase.products[0],
                purchase.purchaseToken
            )
            listener.success(verify)
        } else {
            listener.failed(
                Errors(
                    GCError.GooglePayFailed,
                    result.toString()
                )
            )
        }
    }

    /**
     * Lists owned INAPP purchases and hands each to handlePurchase whatever its purchaseState.
     */
    fun queryPurchases() {
        val params = QueryPurchasesParams
            .newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchaseList ->
            Log.d("Gwallet", "queryPurchases - purchaseList: $purchaseList")
            Log.d("Gwallet", "queryPurchases - billingResult: $billingResult")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchaseList) {
                    CoroutineScope(Dispatchers.IO).launch {
                        handlePurchase(purchase)
                    }
                }
            } else {
                Log.e("Gwallet", "queryPurchases - billingResult: $billingResult")
                // A failed query gives one failed callback, not one per purchase.
                listener.failed(
                    Errors(
                        GCError.GooglePayFailed,
                        billingResult.toString()
                    )
                )
            }
        }
    }

    /**
     * Results go to the listener passed here, not to the stored pay listener.
     */
    fun queryProducts(productIds: List<String>, listener: GwalletProductListener) {
        val products: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
        for (id in productIds) {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                productDetailsList.isNotEmpty()
            ) {
                Log.i("Gwallet", "queryProducts - productDetailsList: $productDetailsList")
                listener.success(productDetailsList)
            } else {
                Log.e("Gwallet", "queryProducts - billingResult: $billingResult")
                listener.failed(
                    Errors(GCError.GoogleQueryFailed, billingResult.toString())
                )
            }
        }
    }

    /**
     * Call only after init has connected; the returned result covers launching the flow, and the
     * purchase outcome comes through purchasesUpdatedListener.
     */
    internal fun launchBilling(activity: Activity, productDetails: ProductDetails, orderID: String): BillingResult {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        // The caller's order ID is attached to the flow together with the single product.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(orderID)
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        return billingClient.launchBillingFlow(activity, billingFlowParams)
    }

}
