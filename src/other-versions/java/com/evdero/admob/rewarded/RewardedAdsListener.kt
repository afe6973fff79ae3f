/*
 * Loads and shows one rewarded ad and reports results through JSCall.done. load requests an ad
 * asynchronously and keeps it on success, or reports a named error. show attaches a full-screen
 * callback, displays the ad and forgets it at once. While the ad plays, the reward listener
 * records state and the earned item. The dismiss callback later turns these into a single
 * "adcompleted" or "skipped" result. Every ad is shown in the activity given to the constructor.
 */
package com.evdero.admob.rewarded

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.HashMap

class RewardedAdsListener(private val activity: AppCompatActivity) {

    private var loadedRewardedAd: RewardedAd? = null
    private val TAG = "FRVR-Admob-rewarded"
    /**
     * Becomes true when a reward is earned and false when showing fails; it is sent as "result"
     * when the ad is dismissed.
     */
    var state = false
    /**
     * Holds the reward only from the earn callback until the next dismissal, which reads and
     * clears it.
     */
    private var earnedRewardItem : RewardItem? = null

    /**
     * Applies the same code-to-event mapping to load and show failures. Each case sends a false
     * result, and a null callback is only logged.
     */
    private fun reportError(callback: JSCall?, adError: AdError) {
        Log.i(TAG, "Reward based video ad failed to load.")
        if (callback == null) return

        when (adError.code) {
            AdRequest.ERROR_CODE_APP_ID_MISSING -> callback.done(
                "event", "appidmissing", "result", false, "message",
                "The ad request was not made due to a missing app ID"
            )
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> callback.done(
                "event",
                "internalerror",
                "result",
                false,
                "message",
                "Something happened internally; for instance, an invalid response was received from the ad server"
            )
            AdRequest.ERROR_CODE_INVALID_REQUEST -> callback.done(
                "event",
                "invalidrequest",
                "result",
                false,
                "message",
                "The ad request was invalid; for instance, the ad unit ID was incorrect"
            )
            AdRequest.ERROR_CODE_NETWORK_ERROR -> callback.done(
                "event",
                "networkerror",
                "result",
                false,
                "message",
                "The ad request was unsuccessful due to network connectivity"
            )
            AdRequest.ERROR_CODE_NO_FILL -> callback.done(
                "event",
                "nofill",
                "result",
                false,
                "message",
                "The ad request was successful, but no ad was returned due to lack of ad inventory"
            )
            AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> callback.done(
                "event",
                "mediationnofill",
                "result",
                false,
                "message",
                "The mediation adapter did not fill the ad request"
            )
            else -> callback.done("event", "error", "result", false, "message", "ad failed to load with no specific error. Errorcode: ${adError.code}")
        }
    }

    fun show(c: JSCall?) {

        if (loadedRewardedAd != null) {
            // Attached before show, so dismissal and show failures reach c.
            loadedRewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    state = false
                    reportError(c, adError)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()

                    Log.i(TAG, "Reward based video ad is closed.")

                    if (c != null) {
                        val map = HashMap<String, Any>()
                        map["result"] = state
                        // Example: a reward of type coins with amount 10 gives result true, event
                        // adcompleted, type coins and amount 10. Without a reward, the event is
                        // replaced by skipped.
                        map["event"] = "adcompleted"

                        if (earnedRewardItem != null) {
                            map["type"] = earnedRewardItem!!.type
                            map["amount"] = earnedRewardItem!!.amount
                            // Cleared so that a later dismissal without a reward reports skipped.
                            earnedRewardItem = null
                        }
                        else
                            map["event"] = "skipped"

                        c.done(map)
                    }
                }
            }

            // Runs when the user earns the reward; the dismiss callback reads the values it sets.
            loadedRewardedAd!!.show(activity) { rewardItem ->
                Log.e(
                    TAG,
                    "Reward received with currency: " + rewardItem.type + ", amount " +
                            rewardItem.amount + "."
                )

                state = true
                earnedRewardItem = rewardItem
            }
            // An ad shows once, so it is cleared whether or not the reward was earned.
            loadedRewardedAd = null

        } else {
            // Showing without a loaded ad reports an error event instead of NOT_READY.
            c!!.done("event", "error", "result", false, "message", "The rewarded ad wasn't loaded yet.")
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }
    }

    fun load(a: AppCompatActivity?, adUnitId: String?, c: JSCall?) {
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                super.onAdLoaded(rewardedAd)
                loadedRewardedAd = rewardedAd
                Log.i(TAG, "Reward based video ad is received.")
                // Success is reported only when a call was given, but the ad is kept either way.
                if (c != null) c.done("event", "adloaded", "result", true)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                reportError(c, loadAdError)
            }
        }

        val adRequest = AdRequest.Builder().build()

        // Returns right away; the outcome arrives later through adLoadCallback.
        RewardedAd.load(a!!, adUnitId!!, adRequest, adLoadCallback)
    }
}
