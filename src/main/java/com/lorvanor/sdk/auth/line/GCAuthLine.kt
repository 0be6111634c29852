/*
 * Runs LINE login either to sign in or to bind a LINE account, then passes the resulting access
 * token to GCAuth. init builds one login intent that requests only the profile scope, and it
 * registers this object as GCAuth.line; login and bind reuse that intent, so they must follow
 * init. The two flows differ only in their request code. After reading the LINE result,
 * handleResultCode checks that code to pick the stored listener, the event keys and the GCAuth
 * call.
 */
package com.lorvanor.sdk.auth.line

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat

import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.auth.AuthCode
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.GCAuthListener
import com.lorvanor.sdk.auth.GCBindListener
import com.lorvanor.sdk.auth.GCLoginListener
import com.lorvanor.sdk.auth.LineAuth
import com.lorvanor.sdk.auth.bind
import com.lorvanor.sdk.auth.login
import com.lorvanor.sdk.auth.unbind
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi

object GCAuthLine : GCAuthListener {

    /**
     * The same intent instance is launched for every login and bind; calling either before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var lineIntent: Intent

    /**
     * Each call to login or bind overwrites the matching listener, so only the most recent caller
     * receives the result.
     */
    private var loginListener: GCLoginListener? = null
    private var bindListener: GCBindListener? = null

    fun init(context: Context) {
        lineIntent = LineLoginApi.getLoginIntent(
            context, GCCore.localConfig.lineId, LineAuthenticationParams.Builder()
                .scopes(listOf(Scope.PROFILE)).build()
        )
        GCAuth.line = this
    }

    override fun login(activity: Activity, listener: GCLoginListener) {
        GCCore.event?.callLogin()
        loginListener = listener
        // The login and bind codes tell the results apart in handleResultCode.
        ActivityCompat.startActivityForResult(activity, lineIntent, AuthCode.lineLoginCode, null)
    }

    override fun bind(activity: Activity, listener: GCBindListener) {
        GCCore.event?.callBind()
        bindListener = listener
        ActivityCompat.startActivityForResult(activity, lineIntent, AuthCode.lineBindCode, null)
    }

    override fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is parsed before the request code is checked. Codes other than LINE's login
        // and bind codes produce no callback or event.
        val result = LineLoginApi.getLoginResultFromIntent(data)
        // There are three outcomes: SUCCESS forwards the token, CANCEL reports cancel, and every
        // other response code is reported as a failure with the error text "unknown".
        when (result.responseCode) {
            LineApiResponseCode.SUCCESS -> {
                // If the credential, its access token or the token string is null on a SUCCESS
                // result, the !! throws NullPointerException here, before the request code is
                // checked.
                val access_token = result.lineCredential?.accessToken?.tokenString!!
                if (requestCode == AuthCode.lineLoginCode) {
                    loginLine(LineAuth(access_token), loginListener)
                } else if (requestCode == AuthCode.lineBindCode) {
                    bindLine(LineAuth(access_token), bindListener)
                }
            }
            LineApiResponseCode.CANCEL -> {
                if (requestCode == AuthCode.lineLoginCode) {
                    val data = hashMapOf("gc_login_type" to "line", "gc_login_err" to "cancel")
                    GCCore.event?.loginFailed(data)
                    loginListener?.cancel()
                } else if (requestCode == AuthCode.lineBindCode) {
                    val data = hashMapOf("gc_bind_type" to "line", "gc_bind_err" to "cancel")
                    GCCore.event?.bindFailed(data)
                    bindListener?.cancel()
                }
            }
            else -> {
                if (requestCode == AuthCode.lineLoginCode) {
                    val data = hashMapOf("gc_login_type" to "line", "gc_login_err" to "unknown")
                    GCCore.event?.loginFailed(data)
                    loginListener?.failed(Errors(GCError.LoginFailed))
                } else if (requestCode == AuthCode.lineBindCode) {
                    val data = hashMapOf("gc_bind_type" to "line", "gc_bind_err" to "unknown")
                    GCCore.event?.bindFailed(data)
                    // Bind failures also use GCError.LoginFailed, together with the provider name
                    // "line".
                    bindListener?.failed("line",Errors(GCError.LoginFailed))
                }
            }
        }
    }

    private fun loginLine(la: LineAuth, listener: GCLoginListener?) {
        val klaxon = Klaxon()
        // Klaxon turns the LineAuth wrapper into the JSON payload that GCAuth.login sends under
        // the provider name "line".
        val data = klaxon.toJsonString(la)
        GCAuth.login("line", data, listener)
    }

    private fun bindLine(la: LineAuth, listener: GCBindListener?) {
        val klaxon = Klaxon()
        val data = klaxon.toJsonString(la)
        GCAuth.bind("line", data, listener)
    }

    /**
     * Unbinding calls GCAuth directly without launching the LINE intent, and the force flag passes
     * through unchanged.
     */
    override fun unbind(force: Boolean, listener: GCBindListener) {
        GCCore.event?.callUnbind()
        GCAuth.unbind(force, "line", listener)
    }

}
