/*
 * Callback pair through which the age-verification flows report completion or an Errors value.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCAgeVerificationListener {
    fun success()
    fun failed(err: Errors)
}
