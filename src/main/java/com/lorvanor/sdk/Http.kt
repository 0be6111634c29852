/*
 * Sends HTTP requests through OkHttp in two styles. The sync methods block the caller on a
 * CountDownLatch while a new thread runs the call. The async methods enqueue the call and report
 * either the body text to a success listener or an Errors value to an error listener. The
 * *APIAsync methods prefix GCCore.apiBaseURL to a path, merge the default SDK headers with the
 * caller's headers and hand off to the matching plain method. Every async path meets in onRequest,
 * which turns the status code into a call to one of the two listeners.
 */
package com.lorvanor.sdk

import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object Http {

    /**
     * Used here only by getSync and postSync; the async methods build their own client in
     * onRequest with explicit timeouts.
     */
    internal val okHttpClient = OkHttpClient()

    /**
     * Content type for every request body built here; OkHttp encodes the json string as UTF-8 to
     * match this charset.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * A getter, so the map is rebuilt on each read and every request carries the current GCCore
     * values. Device-OS is the only entry converted with toString().
     */
    private val headers: Map<String, String>
        get() {
            return mapOf(
                // Id
                "API-KEY" to GCCore.localConfig.id,

                // Version
                "SDK-Version" to GCCore.sdkVersion,
                "APP-Version" to GCCore.appVersion,

                // Device
                "Device-UUID" to GCCore.device.uuid,
                "Device-Model" to GCCore.device.model,
                "Device-OS" to GCCore.device.os.toString(),
                "Device-Version" to GCCore.device.version,

                // Unique Identifier
                "IDFA" to GCCore.gaid,
                "AppsflyerID" to GCCore.appsflyerID,

                // Etc
                "Region" to GCCore.region
            )
        }

    /**
     * Blocks the caller until the request ends. The call runs on a new thread, so this may be
     * called from the main thread without a network-on-main-thread error, though the caller still
     * waits. Any status code returns the body; any exception (an IOException, a malformed URL) or
     * a missing body returns null.
     */
    fun getSync(urlString: String): String? {
        // Written on the worker thread and read after await; the latch's countDown/await pair
        // makes that write visible to the calling thread.
        var resBody: String? = null

        val latch = CountDownLatch(1)
        thread {
            try {
                val request: Request = Request.Builder().url(urlString).get().build()
                val response = okHttpClient.newCall(request).execute()

                resBody = response.body?.string()

                // Both the success branch and the catch count down, so await also returns after a
                // caught exception.
                latch.countDown()
            }
            catch (exception: Exception) {
                // Error
                exception.printStackTrace()

                latch.countDown()
            }
        }

        // Has no timeout of its own, so the caller waits as long as the call takes, bounded only
        // by the shared client's timeouts.
        latch.await()

        return resBody
    }

    /**
     * Uses the same blocking pattern as getSync but sends json as a POST body. Only the headers
     * given here are sent; the default SDK headers are not added. An empty json still sends an
     * empty body typed as JSON.
     */
    fun postSync(urlString: String, json: String = "", headers: Map<String, String> = emptyMap()): String? {
        var resBody: String? = null
        // Built on the caller's thread before the worker starts; the worker only captures it.
        val body = json.toRequestBody(JSON)

        val latch = CountDownLatch(1)
        thread {
            try {
                val request: Request = Request.Builder().url(urlString).headers(headers.toHeaders()).post(body).build()
                val response = okHttpClient.newCall(request).execute()

                resBody = response.body?.string()

                latch.countDown()
            }
            catch (exception: Exception) {
                // Error
                exception.printStackTrace()

                latch.countDown()
            }
        }

        latch.await()

        return resBody
    }

    /**
     * The base URL and path are joined by plain string concatenation, so any slash between them
     * must come from one of the two. A null base URL reports APIBaseURLIsNull and sends nothing.
     */
    fun getAPIAsync(path: String, optionHeaders: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        GCCore.apiBaseURL?.let {
            getAsync(it + path, optionHeaders, listener, errorListener)
        } ?: run {
            errorListener(Errors(GCError.APIBaseURLIsNull))
        }
    }

    /**
     * Unlike postAsync, putAsync and deleteAsync, this adds the default headers itself, which is
     * why getAPIAsync passes only the caller's headers.
     */
    fun getAsync(urlString: String, optionHeaders: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        // Map plus keeps the right side on duplicate keys, so an optionHeaders entry named Region
        // replaces GCCore.region for this request.
        val header = headers + optionHeaders
        // A malformed URL or a header value that OkHttp rejects throws here, on the caller's
        // thread, instead of reaching errorListener.
        val request: Request = Request.Builder().url(urlString).headers(header.toHeaders()).get().build()

        onRequest(request, listener, errorListener)
    }

    /**
     * Merges the default and caller headers here because postAsync sends only the headers it is
     * given.
     */
    fun postAPIAsync(path: String, json: String = "", optionHeaders: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        GCCore.apiBaseURL?.let {
            val header = headers + optionHeaders
            postAsync(it + path, json, header, listener, errorListener)
        } ?: run {
            errorListener(Errors(GCError.APIBaseURLIsNull))
        }
    }

    /**
     * Sends exactly the headers passed in; a direct call with the default emptyMap sends none of
     * the SDK headers.
     */
    fun postAsync(urlString: String, json: String = "", headers: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        val body = json.toRequestBody(JSON)
        val request: Request = Request.Builder().url(urlString).headers(headers.toHeaders()).post(body).build()

        onRequest(request, listener, errorListener)
    }

    /**
     * Follows the same merge-then-delegate pattern as postAPIAsync.
     */
    fun putAPIAsync(path: String, json: String = "", optionHeaders: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        GCCore.apiBaseURL?.let {
            val header = headers + optionHeaders
            putAsync(it + path, json, header, listener, errorListener)
        } ?: run {
            errorListener(Errors(GCError.APIBaseURLIsNull))
        }
    }

    fun putAsync(urlString: String, json: String = "", headers: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        val body = json.toRequestBody(JSON)
        val request: Request = Request.Builder().url(urlString).headers(headers.toHeaders()).put(body).build()

        onRequest(request, listener, errorListener)
    }

    /**
     * Follows the same merge-then-delegate pattern, and the json is sent as a DELETE body.
     */
    fun deleteAPIAsync(path: String, json: String = "", optionHeaders: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        GCCore.apiBaseURL?.let {
            val header = headers + optionHeaders
            deleteAsync(it + path, json, header, listener, errorListener)
        } ?: run {
            errorListener(Errors(GCError.APIBaseURLIsNull))
        }
    }

    fun deleteAsync(urlString: String, json: String = "", headers: Map<String, String> = emptyMap(), listener: (String) -> Unit, errorListener: (Errors) -> Unit) {
        val body = json.toRequestBody(JSON)
        // delete(body) always attaches a body; with the default empty string it is empty but still
        // present.
        val request: Request = Request.Builder().url(urlString).headers(headers.toHeaders()).delete(body).build()

        onRequest(request, listener, errorListener)
    }

    /**
     * Each call builds a new client with a 10-second connect limit and 30 seconds for reads,
     * writes and the whole call, so a stalled request ends in onFailure within about 30 seconds.
     * Both listeners run on OkHttp's background thread, not the main thread.
     */
    private fun onRequest(request: Request, listener: (String) -> Unit, errorListener: (Errors) -> Unit) {

        Log.i("GCCore-Http", request.method + " " + request.url)
        // Only header names are logged; values include the API key and device identifiers
        Log.i("GCCore-Http", request.headers.names().toString())

        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
            .newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Covers connection errors, timeouts and cancellation; the IOException itself is
                // dropped and reported as ServerNoResponse.
                errorListener(Errors(GCError.ServerNoResponse, "Request Failed"))
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string, so listener always receives a non-null
                // String.
                val responseBody = response.body?.string() ?: ""

                Log.i("response==", response.toString())
                // Only the body's length is logged: like the header values above, bodies may carry
                // tokens and account data.
                Log.i("responseBody==", "${responseBody.length} chars")
                // Branches are checked in order: any 2xx succeeds, 404 and 5xx map to fixed
                // errors, and any other code, such as 400, 401 or 409, is parsed as an HttpError
                // body.
                when (response.code) {
                    in 200..299 -> {
                        listener(responseBody)
                    }
                    404 -> {
                        errorListener(Errors(GCError.HttpFailure, "404 Error"))
                    }
                    in 500..599 -> {
                        errorListener(Errors(GCError.ServerNoResponse, "server is down"))
                    }
                    else -> {
                        // Example: a 401 with body
                        // {"status":"fail","code":1001,"message":"expired"} gives
                        // Errors(HttpFailure, "expired", 1001). A body that is not a JSON object
                        // ends in the catch, with the raw body as the message.
                        try {
                            val parser = Klaxon().parser(HttpError::class)
                            val json = parser.parse(StringReader(responseBody)) as JsonObject
                            val error = Klaxon().fromJsonObject(json, HttpError::class.java, HttpError::class) as HttpError?

                            if (error != null) {
                                errorListener(Errors(GCError.HttpFailure, error.message, error.code))
                            }
                            else {
                                errorListener(Errors(GCError.HttpUnknownError, responseBody))
                            }
                        }
                        catch (exception: Exception) {
                            errorListener(Errors(GCError.HttpUnknownError, responseBody))
                        }
                    }
                }
            }
        })
    }

}
