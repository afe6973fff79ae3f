package com.evdero.admob.interstitial

import androidx.appcompat.app.AppCompatActivity
import com.evdero.admob.enums.AdmobAdState
import com.evdero.shared.JSCall

class GoogleInterstitialAds {

    companion object {

        /**
         * Holds one listener; each init replaces it, dropping any ad loaded before.
         */
        private var loadedAd: InterstitialAdsListener? = null

        @JvmStatic
        fun interstitialInit(c: JSCall, a: AppCompatActivity) {
            val adUnitId = c.getString("adunitid", "")

            loadedAd = InterstitialAdsListener()
            // Ad loading and showing are run on the UI thread. Captured in a local so the task
            // uses this listener even if a release or another init changes the field first.
            val listener = loadedAd
            a.runOnUiThread { listener!!.load(c, adUnitId, a) }
        }

        @JvmStatic
        fun interstitialShow(c: JSCall, a: AppCompatActivity) {
            // Before any init or after release the caller gets NOT_READY's ordinal rather than an
            // event map.
            if (loadedAd == null) {
                c.done("result", AdmobAdState.NOT_READY.ordinal)
            } else {
                val listener = loadedAd
                a.runOnUiThread { listener!!.show(c, a) }
            }
        }

        @JvmStatic
        fun interstitialRelease() {
            // A later show reports NOT_READY until init is called again.
            loadedAd = null
        }
    }
}
