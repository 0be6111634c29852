/*
 * Payment endpoint paths sharing one prefix, e.g. CREATE_ORDER resolves to
 * /v1/payment/orders/gwallet.
 */
package com.lorvanor.sdk.pay.google

object URL {
    private const val BASE_URL = "/v1/payment"
    const val PRODUCT_PLAY_STORE = "$BASE_URL/product/play_store"
    const val CREATE_ORDER = "$BASE_URL/orders/gwallet"
    const val VERIFY_GWALLET = "$BASE_URL/verify/gwallet"
}
