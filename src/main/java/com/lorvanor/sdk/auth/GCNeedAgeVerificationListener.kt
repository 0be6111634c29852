/*
 * Callback pair reporting whether age verification is needed, or an Errors failure.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCNeedAgeVerificationListener {
    fun success(need: Boolean)
    fun failed(err: Errors)
}
