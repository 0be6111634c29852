/*
 * Product data with store type, name and description; amount, currency and option default to 0.0,
 * empty and null.
 */
package com.lorvanor.sdk.pay

data class GCProduct(
    val productID: String,
    val channelProductID: String,
    val storeType: String,
    val productName: String,
    val productDescription: String,
    var amount: Double = 0.0,
    var currency: String = "",
    val option: Any? = null
)
