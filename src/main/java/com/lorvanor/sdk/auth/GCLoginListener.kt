/*
 * Login outcome callbacks: a Token with its login type, an Errors value, or cancellation.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCLoginListener {
    fun success(token: Token, loginType: String)
    fun failed(err: Errors)
    fun cancel()
}
