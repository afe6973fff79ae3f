/*
 * Lets page JavaScript drive interstitial ads by forwarding each call to GoogleInterstitialAds,
 * passing along the host's WebView and a callbackId chosen by the page. The expected order is
 * loadAd, isReady, then show, with release to drop the ad.
 */
package com.evdero.local_web

import android.app.Activity
import android.webkit.JavascriptInterface
import com.evdero.admob.GoogleAdsConfiguration
import com.evdero.admob.GoogleInterstitialAds
import com.evdero.baseutils.IGameDelegate

class AdmobInterstitialsJSInterface(private val owner: IGameDelegate) {

    @JavascriptInterface
    fun loadAd(appId:String, placementId: String, callbackId : String) {
        // The ads SDK is configured with appId on every load, before the ad is created. owner must
        // also be an Activity, or the cast throws ClassCastException.
        GoogleAdsConfiguration.configure(appId, owner as Activity)
        GoogleInterstitialAds.interstitialInit(placementId, owner, owner.getBrowser(), callbackId)
    }

    @JavascriptInterface
    fun show(callbackId : String) {
        GoogleInterstitialAds.interstitialShow(owner as Activity, callbackId, owner.getBrowser())
    }

    @JavascriptInterface
    fun release() {
        GoogleInterstitialAds.interstitialRelease()
    }

    @JavascriptInterface
    fun isReady() : Boolean {
        return GoogleInterstitialAds.interstitialIsReady()
    }


}
