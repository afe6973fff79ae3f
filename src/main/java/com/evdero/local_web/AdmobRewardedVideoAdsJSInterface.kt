/*
 * Lets page JavaScript drive rewarded video ads by forwarding each call to GoogleVideoRewardAds,
 * passing along the host's WebView and a callbackId chosen by the page. The expected order is
 * loadAd, isReady, then show, with release to drop the ad.
 */
package com.evdero.local_web

import android.app.Activity
import android.webkit.JavascriptInterface
import com.evdero.admob.GoogleAdsConfiguration
import com.evdero.admob.GoogleVideoRewardAds
import com.evdero.baseutils.IGameDelegate

class AdmobRewardedVideoAdsJSInterface(private val owner: IGameDelegate) {

    @JavascriptInterface
    fun loadAd(appId:String, placementId: String, callbackId: String) {
        // The ads SDK is configured with appId on every load, before the rewarded ad is created. A
        // non-Activity owner throws ClassCastException.
        GoogleAdsConfiguration.configure(appId, owner as Activity)
        GoogleVideoRewardAds.rewardVideoInit(placementId, owner, owner.getBrowser(), callbackId)
    }

    @JavascriptInterface
    fun show(callbackId: String) {
        GoogleVideoRewardAds.rewardVideoShow(owner as Activity, callbackId, owner.getBrowser())
    }

    @JavascriptInterface
    fun release() {
        GoogleVideoRewardAds.rewardVideoRelease()
    }

    @JavascriptInterface
    fun isReady() : Boolean {
        return GoogleVideoRewardAds.rewardIsReady()
    }
}
