/*
 * Carries a LINE access token as a single-field credential value.
 */
package com.lorvanor.sdk.auth

data class LineAuth(val accessToken: String)
