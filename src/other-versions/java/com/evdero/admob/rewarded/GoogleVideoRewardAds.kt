/*
 * Keeps one rewarded-ad listener in a shared static field for JSCall requests. Init replaces the
 * listener and loads on the UI thread. Show answers with NOT_READY's ordinal if init has never
 * run, and otherwise shows the ad on the UI thread.
 */
package com.evdero.admob.rewarded

import androidx.appcompat.app.AppCompatActivity
import com.evdero.admob.enums.AdmobAdState
import com.evdero.shared.JSCall

class GoogleVideoRewardAds {
    companion object {

        private var rewardVideo: RewardedAdsListener? = null

        @JvmStatic
        fun rewardVideoInit(c: JSCall, a: AppCompatActivity) {

            val adUnitId = c.getString("adunitid", "")

            rewardVideo = RewardedAdsListener(a)
            val listener = rewardVideo
            a.runOnUiThread { listener!!.load(a, adUnitId, c) }
        }

        @JvmStatic
        fun rewardVideoShow(c: JSCall, a: AppCompatActivity) {
            if (rewardVideo == null) {
                c.done("result", AdmobAdState.NOT_READY.ordinal)
            } else {
                val listener = rewardVideo
                a.runOnUiThread { listener!!.show(c) }
            }
        }
    }
}
