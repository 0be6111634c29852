/*
 * Links and unlinks a provider account for the current GCAuth user through the server. Each call
 * maps the provider type to an endpoint and refreshes the token. It then sends the request with an
 * Authorization header built from the token's type and access token. Every outcome is logged,
 * reported to GCCore.event and passed to the optional listener together with the type.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http

/**
 * 绑定到平台方
 */
fun GCAuth.bind(type: String, json: String, listener: GCBindListener?) {
    // Only google, facebook and line have endpoints. Any other type, such as twitter or guest,
    // fails with BindTypeNotSupport before any network call.
    val url = when(type) {
        AuthType.google -> "/v1/auth/link/google"
        AuthType.facebook -> "/v1/auth/link/facebook"
        AuthType.line -> "/v1/auth/link/line"
        else -> {
            listener?.failed(type, Errors(GCError.BindTypeNotSupport))
            return
        }
    }

    // If the token refresh fails, that counts as a bind failure, with the same bindFailed event
    // and listener call as an HTTP failure.
    refreshToken({
        val headers: Map<String, String> = mapOf(
            "Authorization" to "${it.tokenType} ${it.accessToken}"
        )
        // The caller's json goes out unchanged as the POST body. The server's success payload is
        // only logged.
        Http.postAPIAsync(url, json, headers, {
            Log.i("GCAuth-Bind", "OK: $it")
            val eventParams = hashMapOf<String, Any?>("gc_bind_type" to type)
            GCCore.event?.bindSuccess(eventParams)
            listener?.success(type)
        }, {
            Log.e("GCAuth-Bind", it.toString())
            val eventParams = hashMapOf<String, Any?>(
                "gc_bind_type" to type,
                "gc_bind_err" to it.message)
            GCCore.event?.bindFailed(eventParams)
            listener?.failed(type, it)
        })
    }, {
        Log.e("GCAuth-Bind", it.toString())
        val eventParams = hashMapOf<String, Any?>(
            "gc_bind_type" to type,
            "gc_bind_err" to it.message)
        GCCore.event?.bindFailed(eventParams)
        listener?.failed(type, it)
    })
}

/**
 * 解除绑定
 */
fun GCAuth.unbind(force: Boolean, type: String, listener: GCBindListener?) {
    // The GUID JSON becomes the DELETE body. It is checked before the type, so a null GUID reports
    // GUIDIsNull even when the type is unsupported.
    val guid = GCAuth.guidJson() ?: run {
        listener?.failed(type, Errors(GCError.GUIDIsNull))
        return
    }

    val url = when(type) {
        // Force only adds a force=true query, so google with force gives
        // /v1/auth/link/google?force=true.
        AuthType.google -> if (force) "/v1/auth/link/google?force=true" else "/v1/auth/link/google"
        AuthType.facebook -> if (force) "/v1/auth/link/facebook?force=true" else "/v1/auth/link/facebook"
        AuthType.line -> if (force) "/v1/auth/link/line?force=true" else "/v1/auth/link/line"
        else -> {
            listener?.failed(type, Errors(GCError.BindTypeNotSupport))
            return
        }
    }

    refreshToken({
        val headers: Map<String, String> = mapOf(
            "Authorization" to "${it.tokenType} ${it.accessToken}"
        )
        Http.deleteAPIAsync(url, guid, headers, {
            Log.i("GCAuth-UnBind", "OK: $it")
            // Unbind events use gc_unbind_ keys, kept apart from the gc_bind_ keys that bind
            // reports.
            val eventParams = hashMapOf<String, Any?>("gc_unbind_type" to type)
            GCCore.event?.unbindSuccess(eventParams)
            listener?.success(type)
        }, {
            Log.e("GCAuth-UnBind", it.toString())
            val eventParams = hashMapOf<String, Any?>(
                "gc_unbind_type" to type,
                "gc_unbind_err" to it.message)
            GCCore.event?.unbindFailed(eventParams)
            listener?.failed(type, it)
        })
    }, {
        Log.e("GCAuth-UnBind", it.toString())

        val eventParams = hashMapOf<String, Any?>(
            "gc_unbind_type" to type,
            "gc_unbind_err" to it.message)
        GCCore.event?.unbindFailed(eventParams)
        listener?.failed(type, it)
    })
}
