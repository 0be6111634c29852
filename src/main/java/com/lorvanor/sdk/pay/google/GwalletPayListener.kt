/*
 * Receives purchase outcomes from Gwallet; set by its init method.
 */
package com.lorvanor.sdk.pay.google

import com.lorvanor.sdk.Errors

interface GwalletPayListener {
    fun success(order: VerifyOrders)
    fun failed(err: Errors)
    fun cancel()
}
