/*
 * Pairs a purchase's first product ID with its purchase token.
 */
package com.lorvanor.sdk.pay.google

data class VerifyOrders(
    var channelProductID: String,
    var purchaseData: String
)
