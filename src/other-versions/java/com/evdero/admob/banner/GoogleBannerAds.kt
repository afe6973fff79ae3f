/*
 * Keeps one shared banner: bannerInit stores the ad unit ID, swaps in a new listener, then on the
 * UI thread hides the earlier banner before loading the new one; bannerHide hides the current one.
 */
package com.evdero.admob.banner

import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall

class GoogleBannerAds {
  companion object {
    lateinit var adUnitId : String
    /**
     * Holds only the latest banner; a second bannerInit hides the earlier one and replaces it.
     */
    private lateinit var loadedAd : BannerAdsListener
    @JvmStatic
    fun bannerInit(c: JSCall, a: AppCompatActivity, containerViewId: Int, webViewContainerId: Int) {
      adUnitId = c.getString("adunitid", "")
      val earlier = if (::loadedAd.isInitialized) loadedAd else null
      loadedAd = BannerAdsListener(containerViewId, webViewContainerId)
      // Captured locally so the UI-thread block loads this listener even if a later bannerInit
      // reassigns loadedAd first.
      val listener = loadedAd
      a.runOnUiThread {
        earlier?.hide()
        listener.load(c, a)
      }
    }
    @JvmStatic
    fun bannerHide(c: JSCall, a: AppCompatActivity) {
      a.runOnUiThread {
        loadedAd.hide()
      }
    }
  }
}
