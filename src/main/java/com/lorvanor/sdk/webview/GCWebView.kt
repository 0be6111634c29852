/*
 * Keeps the caller's listener in one shared field and opens GCWebViewActivity with the URL in the
 * "url" extra; each call replaces the previous listener.
 */
package com.lorvanor.sdk.webview

import android.app.Activity
import android.content.Intent
import com.lorvanor.sdk.webview.ui.GCWebViewActivity

object GCWebView {
    var listener: GCWebViewListener? = null
    fun showWebView(activity: Activity, url: String, listener: GCWebViewListener?) {
        this.listener = listener
        val intent = Intent(activity, GCWebViewActivity::class.java)
        intent.putExtra("url", url)
        activity.startActivity(intent)
    }
}
