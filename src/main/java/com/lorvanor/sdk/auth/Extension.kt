/*
 * Keeps GCAuth's device and session state in preferences: a lazily generated guid, the refresh
 * token stored as Klaxon JSON, and the login type. Setting or deleting the refresh token also
 * resets verifyToken to an empty Token. getUUID takes the JWT subject of the in-memory
 * refreshToken, and guidJson wraps the encrypted guid plus current seconds for guest auth.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.auth0.android.jwt.JWT
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.aesEncrypt
import com.lorvanor.sdk.utils.PreferenceUtils
import java.io.StringReader
import java.util.UUID

internal fun GCAuth.getGUID(): String {
    // The guid is generated and saved on the first call, then reused on every later call.
    var guid = PreferenceUtils.getString("gc_guid") ?: ""
    if (guid.isEmpty()) {
        guid = UUID.randomUUID().toString()
        PreferenceUtils.setString("gc_guid", guid)
    }
    return guid
}

internal fun GCAuth.getRefreshToken(): Token? {
    return try {
        val json = PreferenceUtils.getString("gc_refresh_token") ?: return null
        val klaxon = Klaxon()
        klaxon.parse<Token>(json)
    } catch (e: Exception) {
        Log.e("GCAuth.readToken", e.toString())
        null
    }
}

internal fun GCAuth.setRefreshToken(token: Token) {
    refreshToken = token
    verifyToken = Token()

    val jt: String = Klaxon().toJsonString(token)
    PreferenceUtils.setString("gc_refresh_token", jt)
}

internal fun GCAuth.deleteRefreshToken() {
    refreshToken = null
    verifyToken = Token()

    PreferenceUtils.remove("gc_refresh_token")
}

internal fun GCAuth.needRefresh(token: Token): Boolean {
    try {
        val jwt = JWT(token.string())
        // Example: expiry 1000 s and now 950 s gives 50 <= 60, so a refresh is due; a missing
        // expiry throws and yields true.
        return jwt.expiresAt!!.time / 1000 - System.currentTimeMillis() / 1000 <= 60
    } catch (e: Exception) {
        return true
    }
}

internal fun GCAuth.getUUID(): String {
    var userId = ""
    try {
        // The result stays empty when no refresh token exists or it fails to decode.
        userId = JWT(refreshToken!!.string()).subject.toString()
    } catch (e: Exception) {
    }
    return userId
}

internal fun GCAuth.getLoginType(): String {
    return PreferenceUtils.getString("loginType") ?: ""
}

internal fun GCAuth.setLoginType(loginType: String) {
   PreferenceUtils.setString("loginType", loginType)
}

internal fun GCAuth.removeLoginType() {
    PreferenceUtils.remove("loginType")
}

internal fun GCAuth.guidJson(): String? {
    val g = (guid + "." + (System.currentTimeMillis()/1000)).aesEncrypt()
    val ga = GuestAuth(g)
    var jg: String? = null
    try {
        jg = Klaxon().toJsonString(ga)

    } catch (e: Exception) {

    }
    return  jg
}
