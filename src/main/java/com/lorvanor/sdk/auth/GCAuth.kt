/*
 * Holds the SDK's authentication state and runs token-based auto-login, logout and linked-account
 * checks against the HTTP API. init starts an asynchronous fetch of the remote auth config and
 * installs a lifecycle listener that reports launch, foreground and background events. autoLogin,
 * logout and checkBind each call refreshToken first, then use the token it yields as an
 * Authorization header of tokenType followed by accessToken. Every result is delivered through
 * callbacks, never returned.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCActivityLifeCycleListener
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.utils.AppStatusUtils

object GCAuth {
    var facebook: GCAuthListener? = null
    var google: GCAuthListener? = null
    var line: GCAuthListener? = null

    val guest : GCAuthGuest = GCAuthGuest
    internal var remoteConfig : RemoteConfig? = null
    /**
     * Read once, when the object is first accessed; a null refreshToken makes refreshToken() fail
     * with TokenIsNull before any request.
     */
    internal var guid : String = getGUID()
    internal var refreshToken : Token? = getRefreshToken()
    /**
     * Starts as a default Token, and needRefresh decides whether that value can be handed out or
     * must be replaced.
     */
    internal var verifyToken : Token = Token()

    /**
     * Recomputed by getUUID() on every read rather than cached.
     */
    val uuid : String
        get() = getUUID()

    fun init() {
        initRemoteConfig()

        // Assigning replaces any listener set before, so calling init again installs a fresh one;
        // only onCreate, onStart and onStop report anything.
        AppStatusUtils.listener = object : GCActivityLifeCycleListener {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                DataUpload.dau("didFinishLaunching")
            }

            override fun onDestroy(activity: Activity) {

            }

            override fun onPause(activity: Activity) {

            }

            override fun onResume(activity: Activity) {

            }

            override fun onSaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onStart(activity: Activity) {
                DataUpload.dau("willEnterForeground")
            }

            override fun onStop(activity: Activity) {
                DataUpload.dau("didEnterBackground")
            }

        }

    }

    private fun initRemoteConfig() {
        // Parse and request errors are only logged, so remoteConfig keeps its previous value, null
        // on a first failure.
        Http.getAPIAsync("/v1/auth/config", emptyMap(), {
            try {
                remoteConfig = Klaxon().parse<RemoteConfig>(it)
            } catch (err: Exception) {
                Log.e("GCAuth", "getAuthConfig: $err")
            }
        }, {
            Log.e("GCAuth", "getAuthConfig: $it")
        })
    }

    /**
     * Returns the cached verifyToken when it is still usable, otherwise obtains a new one from the
     * refresh endpoint using the stored refresh token.
     */
    fun refreshToken(listener: (Token) -> Unit, errorListener: (Errors) -> Unit) {
        val token = refreshToken
        if (token == null) {
            return errorListener(Errors(GCError.TokenIsNull))
        }
        // The header carries the refresh token, not the verify token.
        val headers: Map<String, String> =
            mapOf("Authorization" to "${token.tokenType} ${token.accessToken}")
        // Only call the refresh endpoint when the cached verify token needs renewing
        if (needRefresh(verifyToken)) {

            Http.postAPIAsync("/v1/auth/token/refresh", "", headers, {

                try {
                    val newToken = Klaxon().parse<Token>(it)

                    if (newToken == null) {
                        errorListener(Errors(GCError.JsonDecodeError))
                        return@postAPIAsync
                    }

                    // The cache is replaced only after a successful parse, so later calls reuse
                    // this token until needRefresh rejects it.
                    this.verifyToken = newToken

                    listener(newToken)
                } catch (err: Exception) {
                    errorListener(Errors(GCError.JsonDecodeError))
                }

            }, {
                errorListener(it)
            })
        } else {
            // No request here, so the listener runs synchronously on the caller's thread.
            listener(verifyToken)
        }
    }

    fun autoLogin(listener: GCLoginListener) {
        GCCore.event?.callLogin()

        val loginType = getLoginType()
        // Success means only that a usable verify token was obtained; no separate login request is
        // sent.
        refreshToken({
            val params = hashMapOf<String, String?>(
                "gc_login_type" to loginType, "gc_uuid" to GCAuth.uuid
            )
            GCCore.event?.loginSuccess(params)

            listener.success(it, loginType)

        }, {
            listener.failed(it)
        })
    }

    fun logout(listener: GCLogoutListener) {
        GCCore.event?.callLogout()

        refreshToken({
            val headers: Map<String, String> =
                mapOf("Authorization" to "${it.tokenType} ${it.accessToken}")

            Http.postAPIAsync("/v1/auth/logout", "", headers, { _ ->
                val params = hashMapOf<String, String?>(
                    "gc_uuid" to uuid
                )
                GCCore.event?.logoutSuccess(params)

                // Local login state is cleared only after the server accepts the logout; on any
                // failure the refresh token is kept.
                removeLoginType()
                deleteRefreshToken()

                listener.success()
            }, {
                val params = hashMapOf<String, String?>(
                    "gc_logout_err" to it.message,
                )
                GCCore.event?.logoutFailed(params)

                listener.failed(it)
            })

        }, {
            // A failed token refresh reports logoutFailed just like a failed logout request.
            val params = hashMapOf<String, String?>(
                "gc_logout_err" to it.message,
            )
            GCCore.event?.logoutFailed(params)
            listener.failed(it)
        })
    }

    fun checkBind(listener: GCCheckBindListener) {
        refreshToken({
            val headers: Map<String, String> =
                mapOf("Authorization" to "${it.tokenType} ${it.accessToken}")

            Http.getAPIAsync("/v1/auth/linked", headers, { body ->

                try {
                    // If parsing yields null, the !! below throws, and the catch reports
                    // HttpUnknownError with the raw body.
                    val auths = Klaxon().parseArray<String>(body)

                    listener.success(auths!!)
                } catch (err: Exception) {
                    listener.failed(Errors(GCError.HttpUnknownError, body))
                }

            }, {
                listener.failed(it)
            })

            }, { it ->

                listener.failed(it)
            })
        }
}
