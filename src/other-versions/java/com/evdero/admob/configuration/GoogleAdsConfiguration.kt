/*
 * Sets up the Mobile Ads SDK and reads the advertising ID for requests that arrive as JSCall
 * objects. configure applies a request configuration that names fixed test devices and then
 * initializes the SDK, but only when the call carries a non-empty "appid". getIDFA always
 * completes the call with "result": the advertising ID, or an empty string when ad tracking is
 * limited or the lookup throws.
 */
package com.evdero.admob.configuration

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.evdero.shared.JSCall
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class GoogleAdsConfiguration {
    companion object {

        private const val TAG = "FRVR-Admob"

        @JvmStatic
        fun configure(c: JSCall, a: AppCompatActivity?) {

            val id = c.getString("appid", "")
            if (id.isNotEmpty()) {
                MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                    .setTestDeviceIds(listOf(
                        "A3B14C004B0E8629FFF3B1C47E10653E",
                        "13D41F083089D091A31FCBFF18C41030",
                        "264FD6B9A85A4E05C4C1856FCBE82196"))
                    .build())

                // Runs after setRequestConfiguration, so the test-device list is already set when
                // the SDK starts.
                MobileAds.initialize(a!!)
            }
        }

        @JvmStatic
        fun getIDFA(c: JSCall, a: AppCompatActivity?) {
            var idfa = ""
            try {
                val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(a!!)
                if (!adInfo.isLimitAdTrackingEnabled) {
                    idfa = adInfo.id.toString()
                }
            } catch (ex: Exception) {
                Log.e(
                    TAG,
                    "Could not get Google Play Identifier for Advertisement: $ex"
                )
            }
            c.done("result", idfa)
        }
    }
}
