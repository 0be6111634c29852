/*
 * Callback pair for logout: success() carries no data, failed() carries Errors.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCLogoutListener {
    fun success()
    fun failed(err: Errors)
}
