/*
 * Bridge object exposed to page JavaScript. Each message call parses an ampersand-separated
 * key=value string, hands the map to the listener stored in GCWebView, then finishes the activity.
 */
package com.lorvanor.sdk.webview.bean

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import com.lorvanor.sdk.webview.GCWebView
import java.util.HashMap

class JSToAndroid(activity: Activity) {
    private var activity: Activity? = activity

    @JavascriptInterface
    fun message(msg: String) {
        Log.i("JSToAndroid", msg)
        GCWebView.listener?.success(getUrlParams(msg))
        activity?.finish()
    }

    private fun getUrlParams(param: String): HashMap<String, String> {
        var urlParams = HashMap<String, String>()
        if (param.isBlank()) {
            return urlParams
        }
        val pairs = param.split("&")
        pairs.forEach {
            var keyValue = it.split("=")
            // Pieces without exactly one '=', such as "a" or "a=b=c", are dropped, and a repeated
            // key keeps its last value.
            if (keyValue.size==2){
                urlParams[keyValue[0]] = keyValue[1]
            }
        }
        return urlParams
    }

}
