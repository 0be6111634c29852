/*
 * Carries a Google ID token as a single-field credential value.
 */
package com.lorvanor.sdk.auth

data class GoogleAuth(val idToken: String)
