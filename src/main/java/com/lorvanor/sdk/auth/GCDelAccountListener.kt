/*
 * Callback pair for one operation: success() carries no data, while failed() carries an Errors
 * value.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCDelAccountListener {
    fun success()
    fun failed(err: Errors)
}
