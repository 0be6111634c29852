/*
 * Constant URL and API path strings used for requests elsewhere.
 */
package com.lorvanor.sdk

internal object Url {
    const val getCountryCode = "http://ip-api.com/json"
    const val checkSignature = "/v1/auth/apk_signature"
}
