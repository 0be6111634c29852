/*
 * Defines the callback hooks that are assigned to GCCore.event. Most come in call, success and
 * failure groups for payment, login, logout, bind, unbind, account deletion and restore.
 */
package com.lorvanor.sdk

interface EventInterface {
    fun firstOpen()

    /**
     * GCCore.configure calls this only after the signature check succeeds, and skips it when event
     * is null.
     */
    fun initSDK()

    /**
     * The maps may be null and may hold values of any type, so implementations must handle both.
     */
    fun payInitSuccess(map: HashMap<String, out Any?>?)

    fun payInitFailed(map: HashMap<String, out Any?>?)

    fun paySuccess()

    fun payFailed()

    fun callPay()

    fun loginSuccess(map: HashMap<String, out Any?>?)
    fun loginFailed(map: HashMap<String, out Any?>?)
    fun callLogin()

    fun callLogout()
    fun logoutSuccess(map: HashMap<String, out Any?>?)
    fun logoutFailed(map: HashMap<String, out Any?>?)

    fun callBind()
    fun bindSuccess(map: HashMap<String, out Any?>?)
    fun bindFailed(map: HashMap<String, out Any?>?)

    fun callUnbind()
    fun unbindSuccess(map: HashMap<String, out Any?>?)
    fun unbindFailed(map: HashMap<String, out Any?>?)

    fun callDeleteAccount(map: HashMap<String, out Any?>?)
    fun deleteAccountSuccess(map: HashMap<String, out Any?>?)
    fun deleteAccountFailed(map: HashMap<String, out Any?>?)

    fun callRestoreAccount(map: HashMap<String, out Any?>?)
    fun restoreAccountSuccess(map: HashMap<String, out Any?>?)
    fun restoreAccountFailed(map: HashMap<String, out Any?>?)

    fun addLog(map: HashMap<String, out Any?>?, eventType: String)
}
