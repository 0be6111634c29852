/*
 * Decides whether the signed-in user must be asked for an age type, and records the answer, all
 * through asynchronous callbacks. Each entry point first gets a token from GCAuth.refreshToken,
 * then calls /v1/auth/user with an Authorization header of the form "tokenType accessToken". The
 * shared state is a preference keyed by loginTypeDate_ plus GCAuth.uuid that holds a yyyy-MM month
 * string. updateAgeType and the web view flow write it after a successful PUT, and needAgeType and
 * showWebView read it to skip asking again within the same month. Failures from the token refresh,
 * the request or JSON decoding go to the listener's failed callback.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.utils.PreferenceUtils
import com.lorvanor.sdk.webview.GCWebView
import com.lorvanor.sdk.webview.GCWebViewListener
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date

object GCAgeVerification {
    /**
     * Reports success(true) when the user should be asked for an age type and success(false) when
     * not.
     */
    fun needAgeType(listener: GCNeedAgeVerificationListener) {
        GCAuth.refreshToken({
            val header = mapOf<String, String>("Authorization" to "${it.tokenType} ${it.accessToken}")
            Http.getAPIAsync("/v1/auth/user", header, { str ->
                try {
                    // A null parse result is reported as JsonDecodeError, and a thrown parse error
                    // lands in the catch blocks below.
                    val userInfo = Klaxon().parse<UserInfo>(StringReader(str))
                    if (userInfo != null) {
                        // The month string matches the stored one only within the same calendar
                        // month in the device's default time zone, so the skip ends when the month
                        // rolls over.
                        val ymStr = SimpleDateFormat("yyyy-MM").format(Date())
                        // Age types 1 and 2 are asked again once the stored month has passed; type 3 never.
                        when (userInfo.ageType) {
                            // Any stored value other than the current month falls through to
                            // success(true).
                            1, 2 -> {
                                val oldYmStr = PreferenceUtils.getString("loginTypeDate_${GCAuth.uuid}")
                                if (oldYmStr == ymStr) {
                                    listener.success(false)
                                    return@getAPIAsync
                                }
                            }
                            3 -> {
                                listener.success(false)
                                return@getAPIAsync
                            }
                        }
                        // Reached for types 1 and 2 with an outdated month, and for any ageType
                        // value the when does not list.
                        listener.success(true)
                    } else listener.failed(Errors(GCError.JsonDecodeError))
                } catch (e: Errors) {
                    listener.failed(e)
                } catch (e: Exception) {
                    listener.failed(Errors(GCError.Unknown, e.toString()))
                }
            }, { listener.failed(it) })
        }, { listener.failed(it) })
    }

    /**
     * Sends the chosen age type with PUT and stamps the current month only after the server
     * accepts it, so needAgeType stops asking until the month changes; the response body is
     * ignored.
     */
    fun updateAgeType(ageType: Int, listener: GCAgeVerificationListener) {
        GCAuth.refreshToken({
            val header = mapOf<String, String>("Authorization" to "${it.tokenType} ${it.accessToken}")
            Http.putAPIAsync("/v1/auth/user", "{\"age_type\":${ageType}}", header, { _ ->
                val ymStr = SimpleDateFormat("yyyy-MM").format(Date())
                PreferenceUtils.setString("loginTypeDate_${GCAuth.uuid}", ymStr)
                listener.success()
            }, { listener.failed(it) })
        }, { listener.failed(it) })
    }

    /**
     * An empty or missing ageTypeURL means there is nothing to show, so success is reported at
     * once without any request.
     */
    fun showWebView(activity: Activity, listener: GCAgeVerificationListener) {
        val url = GCAuth.remoteConfig?.ageTypeURL ?: ""
        Log.d("GCAgeVerification", "showWebView - url: ${url}");
        if (url.isEmpty()) {
            listener.success()
        } else {
            GCAuth.refreshToken({
                val header = mapOf<String, String>("Authorization" to "${it.tokenType} ${it.accessToken}")
                Http.getAPIAsync("/v1/auth/user", header, { str ->
                    try {
                        val userInfo = Klaxon().parse<UserInfo>(StringReader(str))
                        if (userInfo != null) {
                            val ymStr = SimpleDateFormat("yyyy-MM").format(Date())
                            // Same skip rules as needAgeType, but a skip is reported as plain
                            // success() because this listener has no yes or no result.
                            when (userInfo.ageType) {
                                1, 2 -> {
                                    val oldYmStr = PreferenceUtils.getString("loginTypeDate_${GCAuth.uuid}")
                                    if (oldYmStr == ymStr) {
                                        listener.success()
                                        return@getAPIAsync
                                    }
                                }
                                3 -> {
                                    listener.success()
                                    return@getAPIAsync
                                }
                            }

                            // The header and ymStr captured here are reused for the PUT after the
                            // page returns, so the token is not refreshed again and the stamped
                            // month is the one in which the page was opened.
                            GCWebView.showWebView(activity, url, object : GCWebViewListener {
                                override fun success(params: HashMap<String, String>) {
                                    Log.d("GCAgeVerification", "showWebView - returnParams: ${params}");
                                    // The page must return an ageType parameter; without it the
                                    // flow fails with AgeTypeIsNull and nothing is sent or stored.
                                    val param = params["ageType"]
                                    if (param != null) {
                                        val ageType = Integer.parseInt(param);
                                        Http.putAPIAsync(
                                            "/v1/auth/user", "{\"age_type\":${ageType}}", header,
                                            {
                                                // The month is stamped only after the PUT succeeds,
                                                // so a failed update leaves the user to be asked
                                                // again.
                                                PreferenceUtils.setString(
                                                    "loginTypeDate_${GCAuth.uuid}",
                                                    ymStr
                                                )
                                                listener.success()
                                            },
                                            { listener.failed(it) }
                                        )
                                    } else listener.failed(Errors(GCError.AgeTypeIsNull))
                                }

                                // Page errors are logged and then passed to the caller unchanged.
                                override fun failed(err: Errors) {
                                    Log.e("GCAgeVerification", "showWebView - err: $err");
                                    listener.failed(err)
                                }
                            })
                        } else listener.failed(Errors(GCError.JsonDecodeError))
                    } catch (e: Errors) {
                        listener.failed(e)
                    } catch (e: Exception) {
                        listener.failed(Errors(GCError.Unknown, e.toString()))
                    }
                }, { listener.failed(it) })
            }, { listener.failed(it) })
        }
    }
}
