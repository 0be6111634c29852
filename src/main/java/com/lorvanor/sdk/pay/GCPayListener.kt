/*
 * Payment callbacks: success with a receipt string, cancel with no data, or failure with Errors.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

interface GCPayListener {
    fun success(receipt: String)
    fun cancel()
    fun failed(err: Errors)
}
