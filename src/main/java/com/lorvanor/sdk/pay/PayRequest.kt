/*
 * Wraps one mutable receipt string in a data class with value equality and copy.
 */
package com.lorvanor.sdk.pay

data class PayRequest(
    var receiptData: String
)
