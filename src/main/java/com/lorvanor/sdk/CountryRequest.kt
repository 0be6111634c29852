/*
 * Carries a single country code and holds no logic of its own.
 */
package com.lorvanor.sdk

data class CountryRequest (
    val countryCode: String
)
