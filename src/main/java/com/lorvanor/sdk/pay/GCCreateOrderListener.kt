/*
 * Order creation callbacks: success passes an order ID, failure passes an Errors value.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

interface GCCreateOrderListener {
    fun success(orderID: String)
    fun failed(err: Errors)
}
