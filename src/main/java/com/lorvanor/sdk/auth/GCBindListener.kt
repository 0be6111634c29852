/*
 * Bind outcome callbacks, where success and failure carry the type string.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCBindListener {
    fun success(type: String)
    fun failed(type: String, err: Errors)
    fun cancel()
}
