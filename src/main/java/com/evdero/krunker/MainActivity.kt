/*
 * Hosts the game in a full-screen WebView whose pages come from a local WebServer on 127.0.0.1. It
 * also implements IGameDelegate so native helpers can drive the UI. onCreate starts the server on
 * portNumber, then builds the browser, registers JavaScript interfaces that share one
 * NativeBridge, and loads index.html with the system language. Completed purchases come back from
 * IAPProvider through handlePurchase and are forwarded to TenjinSDKHelper. Lifecycle callbacks
 * pause and resume the WebView, and onDestroy stops the server.
 */
package com.evdero.krunker

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.evdero.baseutils.Android
import com.evdero.baseutils.ConsentManager
import com.evdero.baseutils.IGameDelegate
import com.evdero.baseutils.NativeBridge
import com.evdero.facebook_utils.Facebook
import com.evdero.facebook_utils.FacebookLoginBridge
import com.evdero.googleplayiap.IAPProvider
import com.evdero.local_web.AdmobInterstitialsJSInterface
import com.evdero.local_web.AdmobRewardedVideoAdsJSInterface
import com.evdero.local_web.BootstrapperJSInterface
import com.evdero.local_web.ConsentJSInterface
import com.evdero.local_web.IAPJSInterface
import com.evdero.local_web.LoggerJSInterface
import com.evdero.local_web.NotificationsJSInterface
import com.evdero.local_web.StorageJSInterface
import com.evdero.local_web.ViewExternalPageActivity
import com.evdero.local_web.WebServer
import com.evdero.local_web.WebViewBrowser
import com.evdero.support.TenjinSDKHelper
import java.io.IOException
import java.text.NumberFormat

class MainActivity : AppCompatActivity(), IGameDelegate {
    var browser: WebViewBrowser? = null

    private val devEnvironment = 41337
    private val prodEnvironment = 13374
    /**
     * portNumber is used both to start the server and to build the page URL, so the two stay on
     * the same port.
     */
    private var portNumber = prodEnvironment
    private var server: WebServer? = null

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again each time the window regains focus.
        if (hasFocus) {
            Android.hideSystemUI(this)
        }
    }

    override fun getBrowser(): WebView {
        return findViewById(R.id.fullscreen_content_web)
    }

    override fun hideSplashScreen() {
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        findViewById<WebView>(R.id.fullscreen_content_web).visibility = View.VISIBLE
    }

    override fun showToast(msg: String) {
        Toast.makeText(
            this,
            msg,
            Toast.LENGTH_LONG
        ).show()
    }

    override fun openExternalPage(url: String) {
        val i = Intent(this, ViewExternalPageActivity::class.java)
        i.putExtra("url", url)
        startActivity(i)
    }

    /**
     * Host only, with no port; browserReady appends portNumber.
     */
    override fun getBaseUrl(): String {
        return "http://127.0.0.1"
    }

    override fun getCurrentSystemLocale(): String {
        // Configuration.locales exists from API 24 (N), and older versions read the deprecated
        // single locale. Only the language code is returned, for example "en" for en_US.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0].language
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.language
        }
    }

    override fun runOnMainThread(r: Runnable) {
        runOnUiThread(r)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        enterFullscreen()
        val server = WebServer(this.applicationContext, portNumber)
        // Kept so that onDestroy stops it.
        this.server = server
        // An IOException from start is only printed, and startup carries on to load the page.
        try {
            server.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        browserReady()
        GooglePlayInAppUpdate(this).checkAndShowNativeUpdate()
    }

    private fun enterFullscreen() {
        // Clearing the flags leaves the system bars visible at first; onWindowFocusChanged hides
        // them once the window gains focus.
        window.decorView.systemUiVisibility = 0
        supportActionBar?.hide()
        findViewById<View>(R.id.frame).fitsSystemWindows = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun browserReady() {
        browser = WebViewBrowser(this, "google", false)
        // Inside run, this is the WebView, so the activity is written this@MainActivity.
        // Interfaces are added before loadUrl so that scripts in the loaded page can see them.
        browser!!.browser.run {
            // This one bridge is shared by ConsentManager, IAPProvider and FacebookLoginBridge.
            val bridge = NativeBridge(this)
            addJavascriptInterface(BootstrapperJSInterface(this@MainActivity), "_androidBootstrapperWrapper")
            addJavascriptInterface(StorageJSInterface(this@MainActivity), "_androidStorageWrapper")
            addJavascriptInterface(LoggerJSInterface(), "_androidLoggerWrapper")
            addJavascriptInterface(NotificationsJSInterface(this@MainActivity), "_androidNotificationsWrapper")
            addJavascriptInterface(AdmobInterstitialsJSInterface(this@MainActivity), "_androidInterstitialsWrapper")
            addJavascriptInterface(
                AdmobRewardedVideoAdsJSInterface(this@MainActivity),
                "_androidRewardedVideoAdsWrapper"
            )
            val consentManager = ConsentManager(this@MainActivity, R.id.frame, bridge)
            addJavascriptInterface(ConsentJSInterface(this@MainActivity, consentManager), "_androidConsentWrapper")
            val sharedPreferences = this@MainActivity.getSharedPreferences(
                this@MainActivity.packageName,
                Context.MODE_PRIVATE
            )
            // handlePurchase is passed as a callback, so purchases the provider completes come
            // back into this activity.
            val provider = IAPProvider(this@MainActivity, bridge, sharedPreferences, this@MainActivity::handlePurchase)
            addJavascriptInterface(IAPJSInterface(provider), "_androidGooglePlayIAPWrapper")
            addJavascriptInterface(FacebookLoginBridge(this@MainActivity, bridge), "_fbLoginJSInterface")
        }
        browser!!.loadUrl(
            "${getBaseUrl()}:${portNumber}/index.html?locale=${getCurrentSystemLocale()}&androidStore=google"
        )
    }

    override fun handlePurchase(purchase: Any, price: String, currencyCode: String) {
        // The cast throws ClassCastException for anything other than a Purchase, and only the
        // first product id is reported.
        purchase as Purchase
        val productId = purchase.products[0]
        val orderId = purchase.originalJson // Receipt
        val signatureId = purchase.signature
        val formatter: NumberFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NumberFormat.getNumberInstance(resources.configuration.locales[0])
        } else {
            @Suppress("DEPRECATION")
            NumberFormat.getNumberInstance(resources.configuration.locale)
        }
        // price is read with the device locale's number format; for example, "1,99" gives 1.99
        // under a German locale. NumberFormat.parse throws ParseException when the text does not
        // start with a number.
        val revenueAmount = formatter.parse(price).toDouble()
        // 1 is the quantity... which is always 1.
        TenjinSDKHelper.handlePurchase(
            productId,
            currencyCode,
            1,
            revenueAmount,
            orderId,
            signatureId,
        )
    }

    override fun onPause() {
        super.onPause()
        browser?.onPause()
    }

    override fun onResume() {
        super.onResume()
        browser?.onResume()
        TenjinSDKHelper.onResume(this, "YOUR_TENJIN_API_KEY")
    }

    override fun onDestroy() {
        super.onDestroy()
        // server stays null until onCreate assigns it, hence the safe call.
        server?.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also handed to the Facebook helper.
        Facebook.onActivityResult(requestCode, resultCode, data)
    }
}
