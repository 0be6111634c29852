/*
 * Callback pair: success gets a string map; failed gets Errors.
 */
package com.lorvanor.sdk.webview

import com.lorvanor.sdk.Errors
import java.util.HashMap

interface GCWebViewListener {
    fun success(returnParams: HashMap<String, String>)
    fun failed(err: Errors)
}
