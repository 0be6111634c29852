/*
 * Logs in by provider name. It maps the type to an endpoint, posts the caller's JSON body
 * asynchronously, decodes the reply into a Token and passes it to setRefreshToken before calling
 * refreshToken. Only the refreshed token reaches listener.success, together with the type.
 * Failures from the request, the refresh or a thrown exception are also logged and raise a
 * loginFailed event.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import java.io.StringReader

fun GCAuth.login(
    type: String,
    json: String,
    listener: GCLoginListener?
) {
    // Only line, google, guest and facebook are accepted, and any other type fails before a
    // request is sent.
    val path = when (type) {
        "line" -> {
            URL.LOGIN_LINE
        }
        "google" -> {
            URL.LOGIN_GOOGLE
        }
        "guest" -> {
            URL.LOGIN_GUEST
        }
        "facebook" -> {
            URL.LOGIN_FACEBOOK
        }
        else -> {
            listener?.failed(Errors(GCError.LoginTypeNotSupport))
            return
        }
    }
    Http.postAPIAsync(path, json, listener = {
        try {
            val klaxon = Klaxon()
            val parser = klaxon.parser(Token::class)
            // A reply that is not a JSON object throws here, lands in the catch below and is
            // reported as JsonDecodeError.
            val jsonObject = parser.parse(StringReader(it)) as JsonObject
            val loginToken = klaxon.fromJsonObject(jsonObject, Token::class.java, Token::class) as Token?
            if (loginToken == null) {
                listener?.failed(Errors(GCError.JsonDecodeError))
                return@postAPIAsync
            }
            setRefreshToken(loginToken)
            // The login type is recorded and loginSuccess fires only after this refresh succeeds,
            // not on the login reply itself.
            refreshToken({ newToken ->
                Log.i("GCAuth-Login", "OK: $type")
                GCAuth.setLoginType(type)
                GCCore.event?.loginSuccess(hashMapOf("gc_login_type" to type, "gc_uuid" to uuid))
                listener?.success(newToken, type)
            }, { error ->
                Log.e("GCAuth-Login", error.toString())
                GCCore.event?.loginFailed(hashMapOf("gc_login_type" to type, "gc_login_err" to error.message))
                listener?.failed(error)
            })
        } catch (ex: Exception) {
            Log.e("GCAuth-Login", ex.toString())
            GCCore.event?.loginFailed(hashMapOf("gc_login_type" to type, "gc_login_err" to ex.message.toString()))
            listener?.failed(Errors(GCError.JsonDecodeError))
        }
    }, errorListener = {
        Log.e("GCAuth-Login", it.toString())
        GCCore.event?.loginFailed(hashMapOf("gc_login_type" to type, "gc_login_err" to it.message))
        listener?.failed(it)
    })
}
