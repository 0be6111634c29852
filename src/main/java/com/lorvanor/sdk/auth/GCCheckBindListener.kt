/*
 * Reports the list of bound types, or an Errors value on failure.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCCheckBindListener {
    fun success(bindList: List<String>)
    fun failed(err: Errors)
}
