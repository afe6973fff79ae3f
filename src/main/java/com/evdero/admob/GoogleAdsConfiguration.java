/*
 * Sets up the Google Mobile Ads SDK once per process and reads the device's advertising ID. The
 * first configure call with a non-empty ad unit ID installs a request configuration listing test
 * devices, then initializes MobileAds and sets the initDone flag. Later calls skip that setup and
 * only report success. getIDFA is independent of configure and yields an empty string whenever no
 * usable ID is available.
 */
package com.evdero.admob;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.List;

public class GoogleAdsConfiguration
{
    /**
     * The listener classes keep their state in this type. Ordinals are also sent to the page as
     * callback values, so COMPLETED goes out as 4 and NOT_READY as 2. Reordering the constants
     * changes the numbers the page receives.
     */
    public enum AdmobAdState {
        UNDEFINED,
        READY,
        NOT_READY,
        DELIVERED,
        COMPLETED,
        ON_LOAD,
        ON_SHOW,
        BLOCKED,
        //Ad Errors
        NO_FILL,
        MEDIATION_NO_FILL,
        APP_ID_MISSING,
        INTERNAL_ERROR,
        INVALID_REQUEST,
        NETWORK_UNAVAILABLE,
        SKIPPED,
        REWARD_EARNED,
        PLAY_SERVICES_UNAVAILABLE,
        PLAYING
    }
    private final static String TAG = "FRVR-Admob";
    /**
     * Set after the first full setup so that later configure calls do not rebuild the
     * configuration or re-run initialize.
     */
    static private boolean initDone = false;

    static public boolean configure(String adUnitId, Activity activity)
    {
        // An empty ad unit ID returns false without touching the SDK.
        if (adUnitId.length() > 0) {
            if (!initDone) {
                List<String> testDeviceIds = Arrays.asList(
                        "A3B14C004B0E8629FFF3B1C47E10653E",
                        "066D33B9DF1D5388073B7EF841D2941B",
                        "13D41F083089D091A31FCBFF18C41030",
                        "264FD6B9A85A4E05C4C1856FCBE82196"); // This will request test ads on this device.

                RequestConfiguration.Builder builder = new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds);
                RequestConfiguration configuration = builder.build();
                // The request configuration is applied before initialize, so it is already in
                // place when the SDK starts.
                MobileAds.setRequestConfiguration(configuration);

                MobileAds.initialize(activity);
                initDone = true;
            }

            return true;
        }

        return false;
    }

    /**
     * An exception, a null info object or enabled limit-ad-tracking leaves the empty default. A
     * null ID is also turned into an empty string, so callers always get a non-null string.
     */
    static public String getIDFA(Activity activity) {
        String adId = "";
        try {

            AdvertisingIdClient.Info adIDInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
            if (adIDInfo != null) {
                if (!adIDInfo.isLimitAdTrackingEnabled()) {
                    adId = adIDInfo.getId();
                }
            }
        } catch (Exception ignore) {

        }

        if (adId == null) {
            adId = "";
        }

        return adId;
    }
}
