package com.lorvanor.sdk.webview.bean

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import com.lorvanor.sdk.webview.GCWebView
import java.util.HashMap

class JSToAndroid(activity: Activity) {
    private var activity: Activity? = activity

    /**
     * Reports the parsed pairs, then closes the activity even when no listener is set.
     */
    @JavascriptInterface
    fun message(msg: String) {
        Log.i("JSToAndroid", msg)
        GCWebView.listener?.success(getUrlParams(msg))
        activity?.finish()
    }

    private fun getUrlParams(param: String): HashMap<String, String> {
        var rets = HashMap<String, String>()
        if (param.isBlank()) {
            return rets
        }
        val arr = param.split("&")
        arr.forEach {
            var arr2 = it.split("=")
            // Pairs without exactly one '=' are skipped; a repeated key keeps its last value.
            if (arr2.size==2){
                rets[arr2[0]] = arr2[1]
            }
        }
        return rets
    }

}
