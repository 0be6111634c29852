/*
 * Lists the failure kinds carried by Errors. GCCore.configure treats InvalidSignature as fatal and
 * ends the process.
 */
package com.lorvanor.sdk

enum class GCError {
    HttpFailure,
    HttpUnknownError,
    APIBaseURLIsNull,
    GUIDIsNull,
    TokenIsNull,
    JsonDecodeError,
    InvalidSignature,
    GoogleTokenIsNull,
    GoogleApiException,
    GooglePayFailed,
    GoogleQueryFailed,
    OrderIsPending,
    PayFailed,
    FacebookCancelError,
    FacebookExceptionError,
    ShareFailed,
    LoginFailed,
    LoginCancel,
    ServerNoResponse,
    LoginTypeNotSupport,
    BindTypeNotSupport,
    AgeTypeIsNull,
    Unknown
}
