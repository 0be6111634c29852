/*
 * User record with a uuid, a region and a numeric age type, each given a default.
 */
package com.lorvanor.sdk.auth

data class UserInfo(
    val uuid: String = "",
    val region: String = "",
    val ageType: Int = 0
)
