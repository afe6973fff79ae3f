/*
 * Loads and shows a single interstitial ad, reporting each outcome through the JSCall passed to
 * load or show. load starts an asynchronous request. Its callback either stores the ad and reports
 * "adloaded", or passes the failure to reportError, which maps it to a named event. show displays
 * the stored ad once if Google Play services are available and then clears it, so each show needs
 * a fresh load first.
 */
package com.evdero.admob.interstitial

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class InterstitialAdsListener {

    /**
     * Set only by a successful load and cleared by every show call, so at most one ad is held at a
     * time.
     */
    var ad: InterstitialAd? = null
    private val TAG = "FRVR-Admob-interstitial"

    /**
     * Turns an ad error code into a done call with an event name, a false result and a message.
     * Codes not listed become event "error" with the raw code in the message. A null call is only
     * logged.
     */
    private fun reportError(c: JSCall?, adError: AdError) {

        Log.i(TAG, "Interstitial ad failed to load.")
        if (c == null) return

        when (adError.code) {
            AdRequest.ERROR_CODE_APP_ID_MISSING -> c.done(
                "event", "appidmissing", "result", false, "message",
                "The ad request was not made due to a missing app ID"
            )
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> c.done(
                "event",
                "internalerror",
                "result",
                false,
                "message",
                "Something happened internally; for instance, an invalid response was received from the ad server"
            )
            AdRequest.ERROR_CODE_INVALID_REQUEST -> c.done(
                "event",
                "invalidrequest",
                "result",
                false,
                "message",
                "The ad request was invalid; for instance, the ad unit ID was incorrect"
            )
            AdRequest.ERROR_CODE_NETWORK_ERROR -> c.done(
                "event",
                "networkerror",
                "result",
                false,
                "message",
                "The ad request was unsuccessful due to network connectivity"
            )
            AdRequest.ERROR_CODE_NO_FILL -> c.done(
                "event",
                "nofill",
                "result",
                false,
                "message",
                "The ad request was successful, but no ad was returned due to lack of ad inventory"
            )
            AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> c.done(
                "event",
                "mediationnofill",
                "result",
                false,
                "message",
                "The mediation adapter did not fill the ad request"
            )
            else -> c.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: ${adError.code}")
        }
    }

    fun show(c: JSCall, a: AppCompatActivity) {

        val availability = GoogleApiAvailability.getInstance()
        val statusCode = availability.isGooglePlayServicesAvailable(a)

        // Without Play services the ad is not shown, and it is still discarded below.
        if (statusCode != ConnectionResult.SUCCESS)
            c.done(
                "event",
                "error",
                "result",
                false,
                "message",
                "this device does not have google play services available"
            )
        else {
            // A false result here means no ad has loaded since the last show call.
            if (ad == null) c.done("event", "interstitialShow", "result", false)
            else {
                ad!!.show(a)
                c.done("event", "interstitialShow", "result", true)
            }
        }
        ad = null
    }

    fun load(c: JSCall?, adUnitId: String?, a: AppCompatActivity) {

        val adLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                // The ad is stored only in this callback, so show finds nothing until it has run.
                c!!.done("event", "adloaded", "result", true)
                ad = interstitialAd
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                reportError(c, loadAdError)
            }
        }

        val adRequest = AdRequest.Builder().build()

        // Returns right away; the outcome arrives later through adLoadCallback.
        InterstitialAd.load(a, adUnitId!!, adRequest, adLoadCallback)
    }
}
