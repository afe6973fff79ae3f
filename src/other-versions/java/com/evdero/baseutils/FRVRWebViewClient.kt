/*
 * WebView client that restarts the hosting activity when the renderer process dies, and logs SSL
 * errors before the default handling.
 */
package com.evdero.baseutils

import android.content.Intent
import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

internal class FRVRWebViewClient(activity: BaseActivity) : WebViewClient() {
    private val activity: BaseActivity
    init {
        this.activity = activity
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Starts a fresh BaseActivity that carries a crash reason, then finishes this one.
        val intent = Intent(activity, BaseActivity::class.java)
        intent.putExtra(BaseActivity.CRASH_REASON, "Rendering process is gone.")
        activity.startActivity(intent)
        activity.finish()
        // Returning true tells WebView the crash is handled, so the app process is not killed.
        return true
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Log.i(BaseActivity.TAG, "Unacceptable SSL Error Intercepted:: $error")
        // The superclass default cancels the load, so the error is only logged.
        super.onReceivedSslError(view, handler, error)
    }
}
