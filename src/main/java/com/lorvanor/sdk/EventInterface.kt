package com.lorvanor.sdk

interface EventInterface {
    fun firstOpen()

    fun initSDK()

    fun payInitSuccess(map: HashMap<String, Any>)

    fun payInitFailed(map: HashMap<String, Any>)

    fun paySuccess()

    fun payFailed()

    fun callPay()

    fun loginSuccess(map: HashMap<String, Any>)
    fun loginFailed(map: HashMap<String, Any>)
    fun callLogin()

    fun callLogout()
    fun logoutSuccess(map: HashMap<String, Any>)
    fun logoutFailed(map: HashMap<String, Any>)

    fun callBind()
    fun bindSuccess(map: HashMap<String, Any>)
    fun bindFailed(map: HashMap<String, Any>)

    fun callUnbind()
    fun unbindSuccess(map: HashMap<String, Any>)
    fun unbindFailed(map: HashMap<String, Any>)

    fun callDeleteAccount(map: HashMap<String, Any>)
    fun deleteAccountSuccess(map: HashMap<String, Any>)
    fun deleteAccountFailed(map: HashMap<String, Any>)

    fun callRestoreAccount(map: HashMap<String, Any>)
    fun restoreAccountSuccess(map: HashMap<String, Any>)
    fun restoreAccountFailed(map: HashMap<String, Any>)

    fun addLog(map: HashMap<String, Any>, eventType: String)
}
