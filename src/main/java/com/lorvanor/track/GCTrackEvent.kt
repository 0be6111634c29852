/*
 * Event names that GCTrack sends to AppsFlyer and Firebase. Most flows use a call, success and
 * failed triple, and all of them share the gcsdk_ prefix except PURCHASE.
 */
package com.lorvanor.track

object GCTrackEvent{
    const val FIRST_OPEN:String = "gcsdk_first_open"

    /**
     * Sent by GCTrack.initSDK; there is no matching failure name.
     */
    const val INIT_SUCCESS:String = "gcsdk_init_success"


    const val CALL_LOGIN:String = "gcsdk_call_login"
    const val LOGIN_SUCCESS:String = "gcsdk_login_success"
    const val LOGIN_FAILED:String = "gcsdk_login_failed"

    const val CALL_BIND:String = "gcsdk_call_bind"
    const val BIND_SUCCESS:String = "gcsdk_bind_success"
    const val BIND_FAILED:String = "gcsdk_bind_failed"

    const val CALL_UNBIND:String = "gcsdk_call_unbind"
    const val UNBIND_SUCCESS:String = "gcsdk_unbind_success"
    const val UNBIND_FAILED:String = "gcsdk_unbind_failed"

    /**
     * Payment setup reports only its outcome and has no call event, unlike the flows around it.
     */
    const val PAY_INIT_SUCCESS:String = "gcsdk_pay_init_success"
    const val PAY_INIT_FAILED:String = "gcsdk_pay_init_failed"

    const val CALL_PAY:String = "gcsdk_call_pay"
    const val PAY_SUCCESS:String = "gcsdk_pay_success"
    const val PAY_FAILED:String = "gcsdk_pay_failed"
    /**
     * The only name here with the af_ prefix instead of gcsdk_.
     */
    const val PURCHASE:String = "af_purchase"

    const val CALL_LOGOUT:String = "gcsdk_call_logout"
    const val LOGOUT_SUCCESS:String = "gcsdk_logout_success"
    const val LOGOUT_FAILED:String = "gcsdk_logout_failed"

    const val CALL_DELETE_ACCOUNT:String = "gcsdk_call_delete_account"
    const val DELETE_ACCOUNT_SUCCESS:String = "gcsdk_delete_account_success"
    const val DELETE_ACCOUNT_FAILED:String = "gcsdk_delete_account_failed"

    /**
     * The constant names drop the word account, but their string values keep it;
     * restoreAccountSuccess and restoreAccountFailed in GCTrack send them.
     */
    const val CALL_RESTORE_ACCOUNT:String = "gcsdk_call_restore_account"
    const val RESTORE_SUCCESS:String = "gcsdk_restore_account_success"
    const val RESTORE_FAILED:String = "gcsdk_restore_account_failed"
}
