/*
 * Remote settings listing the permitted login types (nullable) plus an age-type URL.
 */
package com.lorvanor.sdk.auth

data class RemoteConfig(
    val loginType: List<String>?,
    val ageTypeURL: String = ""
)
