package com.lorvanor.sdk

data class CountryRequest (
    val CountryCode: String
)
