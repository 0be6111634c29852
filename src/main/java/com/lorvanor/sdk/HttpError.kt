/*
 * Error body parsed by Http.onRequest for statuses outside 2xx, 404 and 5xx.
 */
package com.lorvanor.sdk

data class HttpError (
    val status: String,
    val code: Long,
    val message: String,
)
