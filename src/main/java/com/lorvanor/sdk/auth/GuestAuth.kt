/*
 * Carries a guest identifier as a single-field credential value.
 */
package com.lorvanor.sdk.auth

data class GuestAuth(val guid: String)
