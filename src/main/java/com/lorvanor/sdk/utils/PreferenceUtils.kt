/*
 * Wraps one private SharedPreferences file shared by the SDK's utilities. init must run before any
 * other call, because sp is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. Writes use apply, so subsequent reads see them at once
 * while the disk write happens asynchronously.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    private const val spName = "GoCrossSDK"
    private lateinit var sp: SharedPreferences

    internal fun init(context: Context) {
        sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    fun setString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return sp.getString(key, null)
    }

    fun setInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultInt: Int): Int {
        return sp.getInt(key, defaultInt)
    }

    fun setBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultBoolean: Boolean): Boolean {
        return sp.getBoolean(key, defaultBoolean)
    }
}
