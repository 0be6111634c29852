package com.lorvanor.sdk.webview.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.webview.GCWebView
import com.lorvanor.sdk.webview.bean.JSToAndroid

/**
 * Shows the "url" extra. The page answers through the JavaScript interface "android"; a main
 * frame that fails to load is reported to GCWebView's listener and closes the screen.
 */
class GCWebViewActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(JSToAndroid(this), "android")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    GCWebView.listener?.failed(Errors(GCError.HttpFailure, error.description.toString()))
                    finish()
                }
            }
        }
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
