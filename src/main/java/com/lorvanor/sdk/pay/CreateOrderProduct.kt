/*
 * One product line in an order request; quantity defaults to one.
 */
package com.lorvanor.sdk.pay

data class CreateOrderProduct(
    val productID: String,
    val channelProductID: String,
    val quantity: Int = 1,
)
