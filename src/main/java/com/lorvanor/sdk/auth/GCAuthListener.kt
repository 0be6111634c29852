/*
 * Contract for a login provider: sign in, bind or unbind an account, and take activity results
 * through handleResultCode.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import android.content.Intent

interface GCAuthListener {
    fun login(activity: Activity, listener: GCLoginListener)
    fun bind(activity: Activity, listener: GCBindListener)
    fun unbind(force: Boolean, listener: GCBindListener)
    fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?)
}
