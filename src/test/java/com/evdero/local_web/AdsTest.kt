/*
 * Plays the AdMob bridges from the page: interstitial and rewarded ads are loaded, checked with
 * isReady and shown, and each step answers a notifyResult script. A show without Play Services
 * fails, yet any show uses the loaded ad up, so a second show answers not ready.
 * RewardedAd.setReward decides whether the next rewarded show ends with a reward.
 */
package com.evdero.local_web

import com.evdero.krunker.GameScreen
import com.evdero.krunker.GameScreen.Companion.error
import com.evdero.krunker.GameScreen.Companion.result
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = GameScreen()
    private val interstitials = app.bridge<AdmobInterstitialsJSInterface>("_androidInterstitialsWrapper")
    private val rewarded = app.bridge<AdmobRewardedVideoAdsJSInterface>("_androidRewardedVideoAdsWrapper")

    @After
    fun noReward() = RewardedAd.setReward(null)

    @Test
    fun advertisingIdIsEmptyWithoutPlayServices() {
        var id: String? = null
        // The bridge runs on its own thread and is joined, so id is set before the assert; without
        // Play Services the id is empty, not null.
        thread { id = app.bridge<BootstrapperJSInterface>("_androidBootstrapperWrapper").retrieveAdvertisingId() }.join()
        assertEquals("", id)
    }

    @Test
    fun interstitialLoadsAndIsUsedUpByShowWhichNeedsPlayServices() {
        interstitials.loadAd("ca-app-pub-1~1", "ca-app-pub-1/1", "load")
        assertEquals(result("load", "true"), app.answer())
        assertTrue(interstitials.isReady())
        interstitials.show("show")
        // The interstitial show fails for lack of Play Services, yet the ad is already used up.
        assertEquals(error("show", "GoogleInterstitialAds::show", "Play Services not available"), app.answer())
        assertFalse(interstitials.isReady())
        interstitials.show("again")
        assertEquals(error("again", "interstitialShow", "Ads not ready"), app.answer())
    }

    @Test
    fun interstitialThatFailsToLoadOrIsReleasedIsNotReady() {
        // An empty ad unit id fails the load, answered with the name error and the message 1.
        interstitials.loadAd("ca-app-pub-1~1", "", "load")
        assertEquals(error("load", "error", "1"), app.answer())
        assertFalse(interstitials.isReady())
        interstitials.loadAd("ca-app-pub-1~1", "ca-app-pub-1/1", "reload")
        app.answer()
        // release() drops the loaded ad, so it is no longer ready.
        interstitials.release()
        assertFalse(interstitials.isReady())
        interstitials.show("show")
        assertEquals(error("show", "interstitialShow", "Ads not ready"), app.answer())
    }

    @Test
    fun rewardedAdWatchedToItsRewardCompletesAndIsUsedUp() {
        rewarded.loadAd("ca-app-pub-1~1", "ca-app-pub-1/2", "load")
        assertEquals(result("load", "true"), app.answer())
        assertTrue(rewarded.isReady())
        RewardedAd.setReward(object : RewardItem {})
        rewarded.show("show")
        // COMPLETED
        assertEquals(result("show", "4"), app.answer())
        assertFalse(rewarded.isReady())
    }

    @Test
    fun rewardedAdClosedWithoutRewardIsSkippedAndUsedUp() {
        rewarded.loadAd("ca-app-pub-1~1", "ca-app-pub-1/2", "load")
        app.answer()
        rewarded.show("show")
        // SKIPPED
        assertEquals(error("show", "", "onAdDismissedFullScreenContent14"), app.answer())
        assertFalse(rewarded.isReady())
        rewarded.show("again")
        // NOT_READY
        assertEquals(error("again", "rewardVideoShow", "2"), app.answer())
    }

    @Test
    fun rewardedAdThatFailsToLoadOrIsReleasedIsNotReady() {
        rewarded.loadAd("ca-app-pub-1~1", "", "load")
        assertEquals(error("load", "error", "1"), app.answer())
        rewarded.release()
        assertFalse(rewarded.isReady())
        rewarded.show("show")
        // NOT_READY
        assertEquals(error("show", "rewardVideoShow", "2"), app.answer())
    }
}
