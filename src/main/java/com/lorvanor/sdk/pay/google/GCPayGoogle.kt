/*
 * Runs a Google Play purchase: it looks up products on the server, merges them with Play product
 * details, creates an order on the server, launches Play billing, then has the server verify the
 * purchase. init must run first, because it stores the listener and registers the callback through
 * which Gwallet reports purchases, failures and cancellations. A purchase still awaiting
 * verification is kept as JSON under the "gc_pay_order" preference. verifyGwallet writes it, and
 * the three outcome methods decide whether it is cleared. Every outcome reaches the caller through
 * the stored listener and the GCCore event hooks.
 */
package com.lorvanor.sdk.pay.google

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.pay.CreateOrder
import com.lorvanor.sdk.pay.CreateOrderProduct
import com.lorvanor.sdk.pay.CreatedOrder
import com.lorvanor.sdk.pay.GCCreateOrderListener
import com.lorvanor.sdk.pay.GCOrder
import com.lorvanor.sdk.pay.GCPayListener
import com.lorvanor.sdk.pay.GCProduct
import com.lorvanor.sdk.pay.GCProductListener
import com.lorvanor.sdk.pay.GCRole
import com.lorvanor.sdk.pay.PayRequest
import com.lorvanor.sdk.utils.PreferenceUtils

object GCPayGoogle {

    /**
     * Set only by init; while null, outcomes still fire the GCCore events but the caller hears
     * nothing.
     */
    private var listener: GCPayListener? = null
    private var role: GCRole? = null

    internal fun paySuccess(receipt: String) {
        // The server accepted the purchase, so the stored JSON is no longer needed for a retry.
        PreferenceUtils.remove("gc_pay_order")
        GCCore.event?.paySuccess()
        this.listener?.success(receipt)
    }

    internal fun payFailed(err: Errors) {
        // A ServerNoResponse failure keeps the stored purchase JSON, so the next start call
        // resends it for verification; any other error discards it.
        if (err.error != GCError.ServerNoResponse) {
            PreferenceUtils.remove("gc_pay_order")
        }
        GCCore.event?.payFailed()
        this.listener?.failed(err)
    }

    internal fun payCancel() {
        PreferenceUtils.remove("gc_pay_order")
        // Cancellation fires the same payFailed event hook as a failure; only the listener
        // callback tells the two apart.
        GCCore.event?.payFailed()
        this.listener?.cancel()
    }

    fun init(context: Context, role: GCRole, listener: GCPayListener?) {
        this.role = role
        this.listener = listener

        Gwallet.init(context, object : GwalletPayListener {
            override fun success(order: VerifyOrders) {
                // The purchase from Gwallet becomes a JSON string, which verifyGwallet both
                // persists and posts unchanged.
                val orderJson = Klaxon().toJsonString(order)
                verifyGwallet(orderJson)
            }

            override fun failed(err: Errors) {
                payFailed(err)
            }

            override fun cancel() {
                payCancel()
            }
        })
    }

    fun start(activity: Activity, order: GCOrder) {
        GCCore.event?.callPay()

        // An earlier purchase is still waiting for server verification
        var orderJson = PreferenceUtils.getString("gc_pay_order") ?: ""
        if (orderJson.isNotEmpty()) {
            // This fails at once while the re-verification below is still in flight, so the
            // listener may get failed now and success later for the earlier purchase.
            payFailed(Errors(GCError.OrderIsPending, "Google Pay is processing"))
            verifyGwallet(orderJson)
            return
        }

        startGwallet(activity, order)
    }

    private fun startGwallet(activity: Activity, order: GCOrder) {
        queryProducts(listOf(order.productID), object : GCProductListener {
            override fun success(products: MutableList<GCProduct>) {
                // Only the first product is used, matching the single product ID that was queried.
                val gcProduct = products[0]

                val orderApi = CreateOrder(
                    gcProduct.amount,
                    gcProduct.currency,
                    listOf(CreateOrderProduct(gcProduct.productID, gcProduct.channelProductID)),
                    gcProduct.storeType,
                    order.roleID,
                    order.roleName,
                    order.serverID,
                    order.serverName,
                    order.extraData
                )

                if (order.roleID != "") {
                    orderApi.roleID = order.roleID
                    orderApi.roleName = order.roleName
                    orderApi.serverID = order.serverID
                    orderApi.serverName = order.serverName
                }

                // option carries the Play ProductDetails attached in queryProducts; without it
                // billing cannot launch, so no server order is created. The failed called here is
                // this listener's own method, which forwards to payFailed.
                if (gcProduct.option == null) {
                    failed(Errors(GCError.GoogleQueryFailed, "Google query product failed"))
                    return
                }

                createOrder(orderApi, object : GCCreateOrderListener {
                    override fun success(orderID: String) {
                        // The server's order ID goes into the billing launch; the purchase outcome
                        // arrives later through the listener registered in init, so billingResult
                        // is only logged.
                        val billingResult = Gwallet.launchBilling(activity, gcProduct.option as ProductDetails, orderID)
                        Log.d("GCPayGoogle", "startGwallet - billingResult: $billingResult")
                    }

                    override fun failed(err: Errors) {
                        payFailed(err)
                    }
                })
            }

            override fun failed(err: Errors) {
                payFailed(err)
            }
        })
    }

    /**
     * Refreshes the token, then posts the order; a token error, HTTP error or parse error each end
     * in listener.failed. Errors thrown while parsing pass through as they are, and other
     * exceptions, including the one from a null parse result, are wrapped as Unknown.
     */
    internal fun createOrder(order: CreateOrder, listener: GCCreateOrderListener) {
        val orderJson = Klaxon().toJsonString(order)
        Log.d("GCPayGoogle", "startGwallet - order: $order")

        GCAuth.refreshToken({ token ->
            val headers = mapOf("Authorization" to "${token.tokenType} ${token.accessToken}")

            Http.postAPIAsync("/v1/payment/orders/gwallet", orderJson, headers, { data ->
                try {
                    val createdOrder: CreatedOrder = Klaxon()
                        .parse<CreatedOrder>(data)!!

                    listener.success(createdOrder.orderID)
                } catch (errors: Errors) {
                    listener.failed(errors)
                } catch (exception: Exception) {
                    listener.failed(Errors(GCError.Unknown, exception.toString()))
                }
            }, { errors ->
                listener.failed(errors)
            })
        }, { errors ->
            listener.failed(errors)
        })
    }

    internal fun verifyGwallet(orderJson: String) {
        // Persisting before any network call means a purchase whose verification never answers can
        // be resent by a later start.
        PreferenceUtils.setString("gc_pay_order", orderJson)

        GCAuth.refreshToken({ token ->
            val headers = mapOf("Authorization" to "${token.tokenType} ${token.accessToken}")

            // Same token-then-post pattern as createOrder, but the outcome goes to paySuccess with
            // the server's receiptData or to payFailed.
            Http.postAPIAsync("/v1/payment/verify/gwallet", orderJson, headers, { data ->
                try {
                    val payResult: PayRequest = Klaxon()
                        .parse<PayRequest>(data)!!

                    paySuccess(payResult.receiptData)
                } catch (errors: Errors) {
                    payFailed(errors)
                } catch (exception: Exception) {
                    payFailed(Errors(GCError.Unknown, exception.toString()))
                }
            }, { errors ->
                payFailed(errors)
            })
        }, { errors ->
            payFailed(errors)
        })
    }

    /**
     * Product IDs are comma-joined into one query, e.g. ["a","b"] becomes "ids=a,b". The server's
     * list is then matched against Play details by channelProductID.
     */
    fun queryProducts(productIds: List<String>, listener: GCProductListener) {
        val productIDs = productIds.joinToString(",")

        Http.getAPIAsync("/v1/payment/product/play_store?ids=$productIDs", emptyMap(), { data ->
            try {
                val products: List<GCProduct> = Klaxon()
                    .parseArray<GCProduct>(data)!!

                Gwallet.queryProducts(products.map { it.channelProductID }, object : GwalletProductListener {
                    override fun success(productDetails: List<ProductDetails>) {
                        val result = arrayListOf<GCProduct>()
                        // The nested loop keeps, in server order, only products Play returned
                        // details for; unmatched server products are dropped, so the result can be
                        // shorter than the request or empty.
                        products.forEach { product ->
                            productDetails.forEach { productDetail ->
                                if (product.channelProductID == productDetail.productId) {
                                    // Price comes from micros, e.g. 1990000 becomes 1.99; without
                                    // a one-time offer the amount is 0.0 and the currency is "".
                                    result.add(GCProduct(
                                        product.productID,
                                        product.channelProductID,
                                        product.storeType,
                                        product.productName,
                                        product.productDescription,
                                        productDetail.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(1000000.0) ?: 0.0,
                                        productDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "",
                                        productDetail
                                    ))
                                }
                            }
                        }
                        // Reached only after both the server and Play lookups succeed; a failure
                        // in either goes to listener.failed instead.
                        listener.success(result)
                    }

                    override fun failed(err: Errors) {
                        listener.failed(err)
                    }
                })
            } catch (errors: Errors) {
                listener.failed(errors)
            } catch (exception: Exception) {
                listener.failed(Errors(GCError.Unknown, exception.toString()))
            }
        }, { errors ->
            listener.failed(errors)
        })
    }
}
