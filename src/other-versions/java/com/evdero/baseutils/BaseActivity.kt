/*
 * Hosts a web game inside a native activity: bundled assets are served over a local HTTP server,
 * loaded into a browser view, and the page drives native plugins through JSON messages. onCreate
 * sets up the window, consent, Facebook and preferences, picks a free port, starts the server,
 * builds a polling timer, and then browserReady creates the WebViewBrowser and loads the start
 * URL. Messages passed to gotMessage are parsed into a JSCall and dispatched by
 * processJavascriptMessage, and replies go back as JavaScript calling callResult on the sdkBridge
 * object. The splash image is removed only once both the "showgame" message and a size change of
 * the browser view have been seen. The lifecycle methods stop and restart the timer and forward
 * events to the page.
 */
package com.evdero.baseutils

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.evdero.admob.banner.GoogleBannerAds
import com.evdero.admob.configuration.GoogleAdsConfiguration
import com.evdero.admob.interstitial.GoogleInterstitialAds
import com.evdero.admob.rewarded.GoogleVideoRewardAds
import com.evdero.googleplayiap.IAPProvider
import com.evdero.shared.Android
import com.evdero.shared.Events
import com.evdero.shared.JSCall
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the store channel. The GameDelegate overrides below expose the pending payload
 * and the resize flag to other code.
 */
abstract class BaseActivity : AppCompatActivity(), GameDelegate {
    /**
     * Default port. It is replaced by the frvr_game_port string resource when that parses as an
     * Int, and is then raised until a free port is found.
     */
    var portNumber = 19842
    var browser: BaseBrowser? = null
    /**
     * Payload that waits for the first view resize. The timer then fires it as "onPayload" and
     * clears it.
     */
    var pendingFBPayloadForWebView: Map<String, Any>? = null
    /**
     * Name of the page-side JavaScript object whose callResult method receives every reply built
     * in gotMessage.
     */
    var sdkBridge = ""
    var showGameHappened = false
    var isFbAvailable = false
    var consentManager: ConsentManager? = null
    /**
     * Browser view size recorded right after creation. The timer compares the live size against
     * these values to detect the first layout or resize.
     */
    var initialWebWidth: Int = -1
    var initialWebHeight: Int = -1
    var timerHandler: Handler? = null
    var timerRunnable: Runnable? = null
    /**
     * Set once the timer sees the size change. While it is true, onResume no longer restarts the
     * timer.
     */
    var resizeHappened = false
    private var server: WebServer? = null

    abstract var channel: String

    /**
     * Serves files from the APK assets folder, using the request path as the asset name.
     */
    private class WebServer(
        val context: Context,
        port: Int,
    ) : NanoHTTPD(port) {
        /**
         * Maps extensions to MIME types. Any extension that is not listed is served as
         * "text/text".
         */
        private val mimeTypes = HashMap<String, String>()

        init {
            // file extension to mime type mappings
            mimeTypes[".html"] = "text/html"
            mimeTypes[".htm"] = "text/html"
            mimeTypes[".svg"] = "image/svg+xml"
            mimeTypes[".js"] = "text/javascript"
            mimeTypes[".png"] = "image/png"
            mimeTypes[".gif"] = "image/gif"
            mimeTypes[".jpg"] = "image/jpg"
            mimeTypes[".jpeg"] = "image/jpeg"
            mimeTypes[".mp3"] = "audio/mpeg3"
            mimeTypes[".css"] = "text/css"
            mimeTypes[".glb"] = "text/text"
            mimeTypes[".txt"] = "text/text"
            mimeTypes[".ttf"] = "application/octet-stream"
            mimeTypes[".wasm"] = "application/wasm"
        }

        /**
         * Example: "/" becomes "index.html" and "/js/app.js" becomes "js/app.js" with type
         * "text/javascript". Every body is read fully into memory before the response is built.
         */
        override fun serve(session: IHTTPSession): Response {
            var fileName = session.uri
            if (fileName.endsWith("/")) {
                fileName += "index.html"
            }
            // Drops the leading slash, because asset names are relative to the assets root.
            fileName = fileName.substring(1)
            // Only the last dot counts, so "lib.min.js" yields ".js". A name with no dot yields
            // "", which then falls back to "text/text".
            val fileExtensionIndex: Int = fileName.lastIndexOf(".")
            var fileExtension = ""
            if (fileExtensionIndex != -1) {
                fileExtension = fileName.substring(fileExtensionIndex)
            }

            var mimeType: String = mimeTypes[fileExtension].orEmpty()
            if (mimeType.isEmpty()) {
                mimeType = "text/text"
            }

            // Stays empty unless the whole read succeeds, so the error responses carry no bytes.
            var buff = ByteArray(0)
            var fileInputStream: InputStream? = null
            try {
                fileInputStream = context.assets.open(fileName)
                val byteArrayOutputStream = ByteArrayOutputStream()
                val bufferSize = 16384
                val buffer = ByteArray(bufferSize)
                var count: Int
                // Copies in 16 KiB chunks until read returns -1 at end of stream.
                while (fileInputStream.read(buffer, 0, bufferSize).also { count = it } != -1) {
                    byteArrayOutputStream.write(buffer, 0, count)
                }
                byteArrayOutputStream.flush()
                buff = byteArrayOutputStream.toByteArray()
            } catch (ignored: FileNotFoundException) {
                // A missing asset answers 404 with a zero-length body.
                return Response(
                    Response.Status.NOT_FOUND,
                    mimeType,
                    ByteArrayInputStream(buff),
                    0.toLong(),
                )
            } catch (e: IOException) {
                // Any other read error answers 500 with an empty body.
                e.printStackTrace()
                return Response(
                    Response.Status.INTERNAL_ERROR,
                    mimeType,
                    ByteArrayInputStream(ByteArray(0)),
                    0.toLong(),
                )
            } finally {
                // Runs on every path, including the early error returns, so the asset stream is
                // always closed once opened.
                fileInputStream?.close()
            }
            // Success sends the whole buffer with its exact length.
            return Response(
                Response.Status.OK,
                mimeType,
                ByteArrayInputStream(buff),
                buff.size.toLong(),
            )
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity is started, which
     * registerForActivityResult requires. The grant result is not used.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        }

    /**
     * A runtime notification permission exists only from API 33. The request is made only when the
     * permission is not yet granted.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must provide R.id.frame and R.id.imageView, which the code below and
        // showBrowser look up.
        setContentView(R.layout.activity_base)

        askNotificationPermission()

        val decorView = window.decorView

        // Hide the action bar
        supportActionBar?.hide()

        // Hide the top notification bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // android 12
            val windowInsetController = decorView.windowInsetsController
            // On API 31 and above the system bars are hidden through the insets controller.
            windowInsetController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_DEFAULT
            windowInsetController?.hide(WindowInsets.Type.systemBars())

            val frame = findViewById<View>(R.id.frame)
            // Pads the top of the frame by the system bar inset, so the content sits below the
            // bars whenever they reappear.
            frame.setOnApplyWindowInsetsListener { view: View, windowInsets: WindowInsets ->
                val insets = windowInsets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(
                    view.paddingLeft,
                    insets.top,
                    view.paddingRight,
                    view.paddingBottom,
                )
                // Returns the insets unconsumed, so child views still receive them.
                windowInsets
            }
        } else {
            // Continue using legacy approach for older versions up to Android 11 (API 30)
            decorView.systemUiVisibility = 0
            // support still has the space where the notifications where
            val frame: View = findViewById(R.id.frame)
            // On older versions the frame fits system windows, so it is padded clear of the bar
            // area.
            frame.fitsSystemWindows = true
        }

        // Attached to the frame. It is shown only when the page sends "consent.show".
        consentManager = ConsentManager(this, R.id.frame)

        // The isNumeric guard keeps a non-numeric resource from throwing in toInt.
        if (isNumeric(getString(R.string.frvr_game_port))) {
            this.portNumber = getString(R.string.frvr_game_port).toInt()
        }

        sdkBridge = getString(R.string.frvr_sdk_bridge)

        // An empty app id, or a Facebook init that fails, turns off every Facebook call; those
        // calls then answer "result" false instead.
        val isFacebookAppIdBlank = getString(R.string.facebook_app_id).isEmpty()
        if (!isFacebookAppIdBlank) {
            // isFbAvailable takes the result of init, so a failed init is also treated as no
            // Facebook.
            val fbResult = Facebook.init(application)
            if (!fbResult) {
                Android.trackError("Failed to initialize Facebook")
            }
            isFbAvailable = fbResult
        }

        // Must run before any "preferences.*" message reaches the Preferences calls.
        Preferences.init(this)

        // we need to check if the port is available, otherwise increment and try again.
        while (!isLocalPortFree(portNumber)) {
            portNumber += 1
        }
        // Uses the application context, so the server reads assets without depending on this
        // activity.
        val server = WebServer(applicationContext, portNumber)
        // Kept so that onDestroy stops it.
        this.server = server

        try {
            // A start failure is only logged. browserReady still runs and loads the URL.
            server.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs on the main looper, so the runnable reads view sizes on the UI thread.
        timerHandler = Handler(mainLooper)
        timerRunnable =
            object : Runnable {
                // Polls every 100 ms while the view size equals the initial size. On the first
                // difference it sets resizeHappened, tries to reveal the game, and fires any
                // pending payload once.
                override fun run() {
                    // delay, read width, if it's difference than previous width, proceed
                    val currentWebWidth: Int = browser?.view?.width ?: 0
                    val currentWebHeight: Int = browser?.view?.height ?: 0
                    if (initialWebWidth == currentWebWidth && initialWebHeight == currentWebHeight) {
                        timerHandler!!.postDelayed(this, 100)
                    } else {
                        resizeHappened = true
                        showBrowser()
                        pendingFBPayloadForWebView?.let {
                            Events.fireEvent("onPayload", it)
                            pendingFBPayloadForWebView = null
                        }
                    }
                }
            }
        // Called last, so the timer handler and runnable already exist when browserReady posts the
        // first poll.
        this.browserReady()
    }

    override fun onPause() {
        super.onPause()
        // Removing the callback and nulling the handler stops polling while paused. A null handler
        // is also what tells onResume to restart.
        timerHandler?.let { handler ->
            handler.removeCallbacks(timerRunnable!!)
            timerHandler = null
        }
        browser?.let {
            it.onPause()
        }
        Events.fireEvent("onPause", null)
    }

    override fun onResume() {
        super.onResume()
        // Polling restarts only if no resize has been seen and the runnable has not been cleared
        // by showBrowser.
        if (!resizeHappened) {
            timerRunnable?.let {
                if (timerHandler == null) {
                    timerHandler = Handler(mainLooper)
                    timerHandler?.postDelayed(it, 0)
                }
            }
        }
        browser?.let {
            it.onResume()
        }

        // The "ncode" extra is forwarded to the page as a localNotification event carrying that
        // code.
        intent.getStringExtra("ncode")?.let {
            Events.fireEvent("localNotification", hashMapOf("code" to it))
        }
        // The crash reason is added by the "android.handledeath" restart. It is reported 30000 ms
        // after resume.
        intent.getStringExtra(CRASH_REASON)?.let { reason ->
            Handler(mainLooper).postDelayed({
                Android.trackError(reason)
            }, 30000)
        }
    }

    override fun onStart() {
        super.onStart()
        GooglePlay.onStart()
        Events.fireEvent("onStart", null)
    }

    override fun onStop() {
        super.onStop()
        GooglePlay.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the asset server that onCreate started.
        server?.stop()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded only when Facebook initialised. Otherwise the Facebook layer never receives
        // activity results.
        if (isFbAvailable) {
            Facebook.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun initFBPayload() {
        // Starts an empty payload, which the timer still fires as "onPayload" after a resize.
        pendingFBPayloadForWebView = HashMap()
    }

    override fun setFBPayload(dictionary: Map<String, Any>) {
        pendingFBPayloadForWebView = dictionary
    }

    override fun hasResizeHappenned(): Boolean = resizeHappened

    override fun getFBPayload(): Map<String, Any>? = pendingFBPayloadForWebView

    override fun invalidadeFBPayload() {
        pendingFBPayloadForWebView = null
    }

    /**
     * Does not call super, so the system back gesture never finishes the activity by itself. The
     * page gets the event, and closing happens through "android.dobackpress".
     */
    override fun onBackPressed() {
        Events.fireEvent("onBackPressed", null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hides the system UI again each time the window regains focus, and passes the
            // automotive marker.
            Android.hideSystemUI(this, isAAOS())
        }
    }

    /**
     * Accepts only Int-parseable text. "19842" gives true, while "" or "abc" gives false.
     */
    private fun isNumeric(toCheck: String): Boolean =
        try {
            toCheck.toInt()
            true
        } catch (e: NumberFormatException) {
            false
        }

    /**
     * Creates the browser, records its size and starts polling, then loads the start URL.
     */
    private fun browserReady() {
        browser = WebViewBrowser(this)
        // The size is capped at 201. A view that is not laid out yet gives 0, while a laid-out
        // width of 1080 is stored as 201 and so differs from the live width.
        initialWebWidth = (browser as WebViewBrowser).view.width.coerceAtMost(201)
        initialWebHeight = (browser as WebViewBrowser).view.height.coerceAtMost(201)

        timerHandler?.let {
            timerRunnable?.let {
                // Posts the first poll with no delay.
                timerHandler?.postDelayed(timerRunnable!!, 0)
            }
        }
        val locale = getString(R.string.jsLocale)
        // Read from this activity's private preferences. A missing value gives "", which is sent
        // as an empty parameter.
        val browserType: String? =
            getPreferences(Context.MODE_PRIVATE).getString("browserType", "")

        // Any channel other than "google_play" is reported as "samsung".
        val androidStore =
            when (channel) {
                "google_play" -> "google"
                else -> "samsung"
            }

        var initialUrl = "http://127.0.0.1:$portNumber/index.html"
        initialUrl += "?locale=$locale"
        initialUrl += "&browserType=$browserType"
        initialUrl += "&androidStore=$androidStore"
        initialUrl += "&aaos=${isAAOS()}"
        initialUrl += "&isChromeOSDevice=${isChromeOSDevice()}"

        browser?.let {
            it.loadUrl(initialUrl)
        }
    }

    /**
     * Binds a ServerSocket and closes it at once. A bind failure is treated as a busy port.
     */
    private fun isLocalPortFree(port: Int): Boolean =
        try {
            ServerSocket(port).close()
            true
        } catch (e: IOException) {
            false
        }

    /**
     * Returns a string for the URL and message checks: "car" when the automotive feature is
     * present, otherwise "".
     */
    private fun isAAOS(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            packageManager.hasSystemFeature(
                PackageManager.FEATURE_AUTOMOTIVE,
            )
        ) {
            "car"
        } else {
            ""
        }

    /**
     * Called from the timer and from showGame. It acts only when both flags are true, so whichever
     * event happens second reveals the game.
     */
    private fun showBrowser() {
        if (showGameHappened && resizeHappened) {
            // Clearing these means onResume can never restart polling after the reveal.
            timerHandler = null
            timerRunnable = null
            runOnUiThread {
                browser?.let {
                    it.view?.visibility = View.VISIBLE
                }
                // Removes the splash view while it is still attached. Once it is gone,
                // findViewById returns null and later calls do nothing.
                val layout: ConstraintLayout? = findViewById(R.id.frame)
                val imageView: View? = findViewById(R.id.imageView)
                if (layout != null && imageView != null) {
                    layout.removeView(findViewById(R.id.imageView))
                }
            }
        }
    }

    @Throws(JSONException::class)
    open fun gotMessage(message: String) {
        // Splits at the first colon. For "json1:{"_method":"showgame"}" the type is "json1" and
        // the data is the JSON text, including any further colons.
        val colonIndex = message.indexOf(":")

        if (colonIndex != -1) {
            val type = message.substring(0, colonIndex)
            val data = message.substring(colonIndex + 1)
            if (type == "json1") {
                val dict = HashMap<String, Any>()

                // try to deserialize the json
                var json: JSONObject? = null
                // Invalid JSON leaves dict empty. Then there is no "_method" and nothing is
                // dispatched or answered.
                try {
                    json = JSONObject(data)
                } catch (e: Exception) {
                }
                json?.let { jsonObject ->
                    val keys = jsonObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // A key whose value cannot be read is skipped, and the other keys are
                        // still copied.
                        try {
                            val value = jsonObject[key]
                            dict[key] = value
                        } catch (e: JSONException) {
                        }
                    }
                }

                // extract method, and call process()
                val method = dict["_method"]
                // Messages without a string "_method" are dropped silently.
                if (method is String) {
                    processJavascriptMessage(
                        JSCall(method, dict) { result: Map<String?, Any?> ->
                            // send the result back
                            val callback = dict["_callback"]
                            val json: JSONObject = JSONObject()
                            try {
                                json.put("_callback", callback)
                            } catch (ex: JSONException) {
                            }
                            for ((key, value) in result) {
                                try {
                                    json.put(key, value)
                                } catch (ex: JSONException) {
                                }
                            }
                            // Backslashes are escaped before single quotes, so the JSON stays
                            // inside the single-quoted JS literal. For example, it's becomes
                            // it\'s. Reversing the order would double the added backslash and end
                            // the literal early.
                            val jsString =
                                sdkBridge + ".callResult('json1:" +
                                    json.toString().replace("\\", "\\\\").replace("'", "\\'") + "')"
                            browser?.let { currentBrowser ->
                                currentBrowser.executeJavascript(jsString)
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Processes the incoming message in json1 format (once parsed).
     * @param message contains the method and/or arguments to be used for evaluation.
     */
    @Throws(JSONException::class)
    open fun processJavascriptMessage(message: JSCall) {
        // Dispatches on the exact method string. Unknown methods match no branch and get no reply.
        when (message.method) {
            "android.sharelink" -> {
                // On an automotive device with the Google Play channel, the link is opened instead
                // of shared.
                if (isAAOS() == "car" && channel == "google_play") {
                    Android.openURL(message, this)
                } else {
                    Android.shareLink(message, this)
                }
            }

            "android.getcountry" -> Android.getCountry(message, this)

            "android.firstInstall" -> {
                isFirstInstall(message)
            }

            "android.openurl" -> Android.openURL(message, this)

            "android.switchbrowser" -> { }

            "android.dobackpress" -> doBackPress(message)

            // Android specific config
            "android.handledeath" -> {
                // Restarts the same activity class with the crash reason attached and finishes
                // this one. The new instance reports the reason from onResume.
                val baseIntent = Intent(this, javaClass)
                baseIntent.putExtra(CRASH_REASON, "WebGL context lost.")
                startActivity(baseIntent)
                finish()
            }

            // GoogleAds
            "googleads.configure" -> {
                // "googleads.configure" goes to the interstitial init, not to the shared configure
                // call.
                GoogleInterstitialAds.interstitialInit(message, this)
            }
            "googleads.getidfa" -> {
                GoogleAdsConfiguration.getIDFA(message, this)
            }

            // GooglePlay
            "googleplay.initialize" -> {
                GooglePlay.initialize(message, this)
            }

            // GoogleRewardAds
            "googlemobileadsreward.rewardinit" -> {
                GoogleVideoRewardAds.rewardVideoInit(message, this)
            }
            "googlemobileadsreward.rewardshow" -> {
                GoogleVideoRewardAds.rewardVideoShow(message, this)
            }
            "googlemobileadsreward.rewardshowforce" -> {
                GoogleVideoRewardAds.rewardVideoShow(message, this)
            }
            "googlemobileadsreward.configure" -> {
                GoogleAdsConfiguration.configure(message, this)
            }

            // GoogleInterstitialAds
            "googlemobileadsinterstitial.interstitialshow" -> {
                GoogleInterstitialAds.interstitialShow(message, this)
            }
            "googlemobileadsinterstitial.interstitialrelease" -> {
                GoogleInterstitialAds.interstitialRelease()
            }
            "googlemobileadsinterstitial.interstitialinit" -> {
                GoogleInterstitialAds.interstitialInit(message, this)
            }
            "googlemobileadsinterstitial.getidfa" -> {
                GoogleAdsConfiguration.getIDFA(message, this)
            }
            "googlemobileadsinterstitial.configure" -> {
                GoogleAdsConfiguration.configure(message, this)
            }

            // GoogleAdsBanner
            "googlemobileadsbanner.configure" -> {
                GoogleBannerAds.bannerInit(
                    message,
                    this,
                    R.id.frame,
                    R.id.fullscreen_content_web,
                )
            }
            "googlemobileadsbanner.hide" -> {
                GoogleBannerAds.bannerHide(message, this)
            }

            // Preferences
            "preferences.remove" -> Preferences.remove(message)
            "preferences.setbool" -> Preferences.setBool(message)
            "preferences.setint" -> Preferences.setLong(message)
            "preferences.setstring" -> Preferences.setString(message)
            "preferences.setfloat" -> Preferences.setFloat(message)
            "preferences.getbool" -> Preferences.getBool(message)
            "preferences.getfloat" -> Preferences.getFloat(message)
            "preferences.getint" -> Preferences.getLong(message)
            "preferences.getstring" -> Preferences.getString(message)

            // Google Play Services
            "googleplaygames.submitscore" -> GooglePlayGameServices.submitScore(message)

            "googleplaygames.showleaderboard" -> GooglePlayGameServices.showLeaderboard(message, this)

            // google IAP Plugin
            "googleinappbilling.buyproduct" -> IAPProvider.buyProduct(message)
            "googleinappbilling.restorepurchases" -> IAPProvider.getPurchases(message)

            "googleinappbilling.consumeproduct" -> IAPProvider.consumeProduct(message)

            "googleinappbilling.hasproduct" -> IAPProvider.hasProduct(message)

            "googleinappbilling.initialize" -> IAPProvider.initialize(message, this)

            "googleinappbilling.requestproductdata" -> IAPProvider.requestProductData(message)

            "googleinappbilling.getpurchases" -> IAPProvider.getPurchases(message)

            "googleinappbilling.configure" -> IAPProvider.configure(message, this)

            // facebook
            "facebookevents.log" -> {
                // The Facebook branches that check isFbAvailable answer "result" false when it is
                // off. "facebook.graphapi" and "facebook.getFbAccountUserIdForAppId" are called
                // without this check.
                if (isFbAvailable) {
                    FacebookEvent.logCustomEvent(message, this)
                } else {
                    message.done("result", false)
                }
            }

            "facebook.sharelink" -> {
                if (isFbAvailable) {
                    Facebook.shareLink(message, this)
                } else {
                    message.done("result", false)
                }
            }
            "facebook.graphapi" -> Facebook.graphAPI(message)
            "facebook.login" -> {
                if (isFbAvailable) {
                    Facebook.login(message, this)
                } else {
                    message.done("result", false)
                }
            }
            "facebook.logout" ->
                if (isFbAvailable) {
                    // logout receives no JSCall, so this branch sends no reply from here when
                    // Facebook is available.
                    Facebook.logout()
                } else {
                    message.done("result", false)
                }
            "facebook.tokenavailable" ->
                if (isFbAvailable) {
                    Facebook.checkExpressLogin(message, this)
                } else {
                    message.done("result", false)
                }

            "facebook.getauthtoken" -> {
                if (isFbAvailable) {
                    Facebook.getAuthToken(message)
                } else {
                    message.done("result", false)
                }
            }
            "facebook.getFbAccountUserIdForAppId" -> Facebook.getFbAccountUserIdForAppId(message)

            "facebook.interstitialinit" -> {
                if (isFbAvailable) {
                    Facebook.interstitialInit(message, this)
                } else {
                    message.done("result", false)
                }
            }
            "facebook.interstitialshow" -> {
                if (isFbAvailable) {
                    Facebook.interstitialShow(message)
                } else {
                    message.done("result", false)
                }
            }
            "facebook.interstitialrelease" -> {
                if (isFbAvailable) {
                    Facebook.interstitialRelease(message)
                } else {
                    message.done("result", false)
                }
            }

            "facebook.facebookAppAvailable" -> {
                if (isFbAvailable) {
                    Facebook.facebookAppAvailable(message, this)
                } else {
                    message.done("result", false)
                }
            }

            // global
            "events.listenforevent" ->
                Events.listenForEvent(
                    message,
                )

            "androidnotifications.schedulelocalnotification" ->
                AndroidNotifications.scheduleLocalNotification(
                    message,
                    this,
                )

            "androidnotifications.cancelalllocalnotifications" ->
                AndroidNotifications.cancelAllLocalNotifications(
                    this,
                )

            "androidnotifications.unschedulelocalnotification" ->
                AndroidNotifications.cancelLocalNotification(
                    message,
                    this,
                )

            "androidnotifications.requestnotificationpermission" ->
                AndroidNotifications.requestPermissions(
                    message,
                    this,
                )

            "showgame" -> showGame()

            "consent.show" -> {
                // Run on the UI thread because the consent view is attached to the frame.
                this.runOnUiThread {
                    consentManager!!.show()
                }
            }

            "rate.showRate" -> {
                // The Google Play channel uses the Google rating plugin. Other channels use the
                // generic Android rate calls.
                if (channel == "google_play") {
                    GoogleRateGamePlugin.show(message, this)
                } else {
                    Android.showRate(message, this)
                }
            }
            "rate.canShowRate" -> {
                if (channel == "google_play") {
                    GoogleRateGamePlugin.initialize(message, this)
                } else {
                    Android.canShowRate(message, this)
                }
            }
        }
    }

    /**
     * The missing key defaults to true, so the first call stores false and answers true, and every
     * later call answers false. The flag lives in this activity's private preferences.
     */
    private fun isFirstInstall(message: JSCall) {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val notFirstRun = sharedPref.getBoolean(NOT_FIRST_RUN, true)
        if (!notFirstRun) {
            message.done("result", false)
            return
        }
        val editor = sharedPref.edit()
        editor.putBoolean(NOT_FIRST_RUN, false)
        editor.apply()
        message.done("result", true)
    }

    /**
     * Type "ShowModal" asks before closing. Any other type closes at once.
     */
    private fun doBackPress(message: JSCall) {
        val type = message.getString("type", "")
        if ("ShowModal" == type) {
            val title = message.getString("titleTxt", "")
            val body = message.getString("msgTxt", "")
            val confirm = message.getString("confirmTxt", "")
            val cancel = message.getString("cancelTxt", "")
            val builder = AlertDialog.Builder(this)
            builder.setTitle(title).setMessage(body)
            // Confirming closes without a reply. Cancel and dismissal both answer "playerAction"
            // "PlayerCancel".
            builder.setPositiveButton(confirm) { _, _ -> closeApp() }
            builder.setNegativeButton(cancel) { _, _ ->
                message.done("playerAction", "PlayerCancel")
            }
            builder.setOnCancelListener {
                message.done("playerAction", "PlayerCancel")
            }
            builder.create().show()
        } else {
            closeApp()
            closeApp()
        }
    }

    /**
     * Posts finish to the UI thread, so it works from dialog callbacks and plugin threads.
     */
    private fun closeApp() {
        runOnUiThread {
            finish()
        }
    }

    /**
     * Marks the page side ready, so a later resize or an earlier one can reveal the game through
     * showBrowser.
     */
    private fun showGame() {
        showGameHappened = true
        showBrowser()
    }

    companion object {
        const val TAG = "Wrapper"
        const val CRASH_REASON = "crash-reason"
        const val NOT_FIRST_RUN = "notFirstRun"

        /**
         * Matches device names with text before "_cheets" or after "cheets_". For example,
         * "x_cheets" matches while "cheets" alone does not.
         */
        private val ARC_DEVICE_PATTERN: Regex = Regex(".+_cheets|cheets_.+")

        @JvmStatic
        fun isChromeOSDevice(): Boolean {
            // The Build.DEVICE null check comes before the match, so a null device name answers
            // false.
            if (Build.DEVICE != null && ARC_DEVICE_PATTERN.matches(Build.DEVICE)) {
                return true
            }

            return false
        }
    }
}
