/*
 * Token from the auth server, where string() yields only the access token.
 */
package com.lorvanor.sdk.auth

data class Token(
    val accessToken: String = "",
    val tokenType: String = "",
    val expiresIn: Int = 0,
) {
    fun string(): String {
        return accessToken
    }
}
