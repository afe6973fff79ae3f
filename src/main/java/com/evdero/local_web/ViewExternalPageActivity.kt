package com.evdero.local_web

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a single page in its own WebView and keeps every link navigation inside that view. The
 * page comes from the "url" intent extra, or a fixed default when the extra is missing.
 */
class ViewExternalPageActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_external_page)
        val incomingUrl = intent.getStringExtra("url")
        val url = incomingUrl ?: "https://www.studio.example"
        val webView = findViewById<WebView>(R.id.wvPageContainer)

        // The first load starts before the WebViewClient below is assigned.
        webView.loadUrl(url)

        webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // The link is loaded in this same view, and returning true cancels the navigation
                // WebView would otherwise do, so no link leaves the activity.
                webView.loadUrl(request?.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The view is made visible each time any page finishes loading.
                webView.visibility = View.VISIBLE
            }
        }
    }
}
