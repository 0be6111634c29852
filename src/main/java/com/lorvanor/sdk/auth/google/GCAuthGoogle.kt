/*
 * Runs Google sign-in either to log in or to bind a Google account, then passes the resulting ID
 * token to GCAuth. init must run first: it builds the sign-in client that every other method reads
 * through the lateinit field, and it registers this object as GCAuth.google. login and bind store
 * their listener and launch the sign-in activity with separate request codes. The activity result
 * then reaches handleResultCode, which reads the account from the returned intent. It either
 * forwards the token as JSON through loginGoogle or bindGoogle, or reports cancel or failure to
 * the stored listener and the event hook.
 */
package com.lorvanor.sdk.auth.google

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
import com.lorvanor.sdk.auth.GoogleAuth
import com.lorvanor.sdk.auth.bind
import com.lorvanor.sdk.auth.login
import com.lorvanor.sdk.auth.unbind
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

object GCAuthGoogle : GCAuthListener {

    /**
     * These listeners are held from start until the activity result and stay set afterwards; each
     * new login or bind call replaces the earlier one, so only the latest caller is notified.
     */
    private var loginListener: GCLoginListener? = null
    private var bindListener: GCBindListener? = null

    /**
     * This is assigned only in init; calling login, bind or logout before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var googleSignClient: GoogleSignInClient

    fun init(context: Context) {
        // An ID token is requested for the configured client ID, because handleResultCode treats a
        // missing token as a failure.
        val googleSignInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(GCCore.localConfig.googleClientID)
            .requestEmail()
            .requestId()
            .build()
        googleSignClient = GoogleSignIn.getClient(context, googleSignInOptions)
        // Registering here lets GCAuth reach this object as its Google provider.
        GCAuth.google = this
    }

    private fun logout() {
        googleSignClient.signOut()
    }

    override fun login(activity: Activity, listener: GCLoginListener) {
        GCCore.event?.callLogin()

        loginListener = listener
        // The login and bind codes tell the results apart in handleResultCode.
        start(activity, AuthCode.googleLoginCode)
    }

    override fun bind(activity: Activity, listener: GCBindListener) {
        GCCore.event?.callBind()

        bindListener = listener
        start(activity, AuthCode.googleBindCode)
    }

    private fun start(activity: Activity, code: Int) {
        // Signing out first clears the account the client last signed in, so each start begins a
        // new sign-in rather than carrying over the previous session.
        logout()
        val signInIntent = googleSignClient.signInIntent
        // The result comes back to the activity's onActivityResult with this code, and it is acted
        // on only once that result is passed to handleResultCode.
        ActivityCompat.startActivityForResult(activity, signInIntent, code, null)
    }

    /**
     * Request codes other than Google's login and bind codes are ignored here.
     */
    override fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AuthCode.googleLoginCode) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when sign-in did not succeed, which moves control
                // to the catch block below.
                val account = task.getResult(ApiException::class.java)
                val idToken = account.idToken

                // A null or empty token fails with GoogleTokenIsNull, and unlike the exception
                // paths, it sends no loginFailed event.
                if (idToken.isNullOrEmpty()) {
                    loginListener?.failed(Errors(GCError.GoogleTokenIsNull))
                    return
                } else {
                    loginGoogle(GoogleAuth(idToken), loginListener)
                }

            } catch (e: ApiException) {
                // Status 12501 is handled as the user backing out and is reported as cancel in
                // both the event and the listener; any other status goes to failed with the
                // exception message, where a null message becomes the text "null".
                if (e.statusCode == 12501) {
                    val data = hashMapOf("gc_login_type" to "google", "gc_login_err" to "cancel")
                    GCCore.event?.loginFailed(data)
                    loginListener?.cancel()
                } else {
                    val data =
                        hashMapOf("gc_login_type" to "google", "gc_login_err" to e.message.toString())
                    GCCore.event?.loginFailed(data)
                    loginListener?.failed(
                        Errors(
                            GCError.GoogleApiException,
                            e.message.toString()
                        )
                    )
                }
            }
        } else if (requestCode == AuthCode.googleBindCode) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                val account = task.getResult(ApiException::class.java)
                val idToken = account.idToken

                if (idToken.isNullOrEmpty()) {
                    bindListener?.failed("google", Errors(GCError.GoogleTokenIsNull))
                    return
                } else {
                    bindGoogle(GoogleAuth(idToken), bindListener)
                }

            } catch (e: ApiException) {
                // The bind branch mirrors the login branch, but it uses gc_bind_ keys and
                // bindFailed, and the listener's failed call also takes the provider name
                // "google".
                if (e.statusCode == 12501) {
                    val data = hashMapOf("gc_bind_type" to "google", "gc_bind_err" to "cancel")
                    GCCore.event?.bindFailed(data)
                    bindListener?.cancel()
                } else {
                    val data =
                        hashMapOf("gc_bind_type" to "google", "gc_bind_err" to e.message.toString())
                    GCCore.event?.bindFailed(data)
                    bindListener?.failed(
                        "google",
                        Errors(
                            GCError.GoogleApiException,
                            e.message.toString()
                        )
                    )
                }
            }
        }
    }

    private fun loginGoogle(ga: GoogleAuth, listener: GCLoginListener?) {
        val klaxon = Klaxon()
        // Klaxon serializes the GoogleAuth wrapper to a JSON string, and that string is the
        // payload GCAuth.login receives under the provider name "google".
        val data = klaxon.toJsonString(ga)
        GCAuth.login("google", data, listener)
    }

    private fun bindGoogle(ga: GoogleAuth, listener: GCBindListener?) {
        val klaxon = Klaxon()
        val data = klaxon.toJsonString(ga)
        GCAuth.bind("google", data, listener)
    }

    /**
     * Unbinding needs no sign-in activity; the force flag is passed through unchanged.
     */
    override fun unbind(force: Boolean, listener: GCBindListener) {
        GCCore.event?.callUnbind()
        GCAuth.unbind(force, "google", listener)
    }
}
