/*
 * Holds only the order ID string.
 */
package com.lorvanor.sdk.pay

data class CreatedOrder(
    val orderID: String,
)
