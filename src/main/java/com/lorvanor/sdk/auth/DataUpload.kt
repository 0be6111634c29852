/*
 * Sends a fire-and-forget daily-active report: the user id joined with the current Unix seconds is
 * AES-encrypted, serialized with the action via Klaxon and posted asynchronously.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.aesEncrypt
import org.json.JSONException

internal object DataUpload {
    internal fun dau(action: String) {
        val uuid = GCAuth.uuid
        // With no signed-in user there is nothing to report, so the call just returns.
        if (uuid.isEmpty()) return

        val ud = (uuid + "." + (System.currentTimeMillis() / 1000)).aesEncrypt()
        val param = DAUParam(action, ud)
        val jp: String = try {
            Klaxon().toJsonString(param)
        } catch (e: JSONException) {
            return
        }

        Http.postAPIAsync("/v1/auth/dau", jp,
            listener = { Log.i("DataUpload", "dau: success") },
            errorListener = { Log.e("DataUpload", "dau:failed")})
    }
}
