/*
 * Loads and shows one interstitial ad at a time for a WebView-hosted page, reporting each outcome
 * through NativeBridge callbacks named by the caller. interstitialInit creates a fresh listener,
 * stores it in the static loadedAd slot and asks it to load on the UI thread. The load callback
 * keeps the ad; on failure it records an error state and empties the slot if the slot still holds
 * that listener. interstitialShow takes the listener out of the slot and shows its ad on the UI
 * thread, so each init allows at most one show. interstitialRelease just empties the slot.
 */
package com.evdero.admob;

import android.app.Activity;
import android.webkit.WebView;

import com.evdero.baseutils.NativeBridge;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleInterstitialAds
{
    /**
     * The single current listener. Each init replaces it, and a show, a release or a failed load
     * of that same listener clears it.
     */
    private static GoogleInterstitialListener loadedAd = null;

    /**
     * Holds the loaded ad and the latest state for one init. Its load and show callbacks run
     * through the activity's UI thread.
     */
    public static class GoogleInterstitialListener {
        GoogleAdsConfiguration.AdmobAdState state = GoogleAdsConfiguration.AdmobAdState.UNDEFINED;

        InterstitialAd ad = null;

        public void show(Activity activity, WebView webView, String callbackFuncName) {
            activity.runOnUiThread(() -> {
                final NativeBridge nativeBridge = new NativeBridge(webView);
                // If Play Services is unavailable, the state is set and the page gets an error.
                // The ad is still discarded below.
                int playServiceState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

                if (playServiceState != ConnectionResult.SUCCESS) {
                    state = GoogleAdsConfiguration.AdmobAdState.PLAY_SERVICES_UNAVAILABLE;
                    nativeBridge.callbackError(callbackFuncName, "GoogleInterstitialAds::show", "Play Services not available");
                } else {
                    if (ad != null) {
                        ad.show(activity);
                        // Success with COMPLETED (4) is sent as soon as show is called. No
                        // full-screen content callback is registered here, so dismissal is not
                        // reported.
                        nativeBridge.callbackSuccess(callbackFuncName, GoogleAdsConfiguration.AdmobAdState.COMPLETED.ordinal());
                    } else {
                        nativeBridge.callbackError(callbackFuncName, "GoogleInterstitialAds::show", "Ad not ready to show");
                    }
                }

                // Cleared on every branch, so this listener presents a given ad object at most
                // once.
                ad = null;
            });

        }

        public void load(Activity activity, String adUnitId, WebView webView, String callbackFuncName) {
            activity.runOnUiThread(() -> {
                // A plain request with no extras; the outcome reaches the page only through the
                // two callbacks below.
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);

                        state = GoogleAdsConfiguration.AdmobAdState.READY;
                        ad = interstitialAd;

                        // The ad is stored before the page hears success, so interstitialIsReady
                        // is already true when the callback arrives.
                        new NativeBridge(webView).callbackSuccess(callbackFuncName, true);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);

                        int errorCode = adError.getCode();
                        final NativeBridge nativeBridge = new NativeBridge(webView);
                        // The numeric code is sent as text, so code 3 becomes "3". The page sees
                        // this before the state is updated.
                        nativeBridge.callbackError(callbackFuncName, "error", "" + errorCode);

                        // Both no-fill codes map to NO_FILL. Any other code leaves the previous
                        // state unchanged.
                        switch (errorCode) {
                            case AdRequest.ERROR_CODE_APP_ID_MISSING -> state = GoogleAdsConfiguration.AdmobAdState.APP_ID_MISSING;
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR -> state = GoogleAdsConfiguration.AdmobAdState.INTERNAL_ERROR;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST -> state = GoogleAdsConfiguration.AdmobAdState.INVALID_REQUEST;
                            case AdRequest.ERROR_CODE_MEDIATION_NO_FILL, AdRequest.ERROR_CODE_NO_FILL -> state = GoogleAdsConfiguration.AdmobAdState.NO_FILL;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR -> state = GoogleAdsConfiguration.AdmobAdState.NETWORK_UNAVAILABLE;
                        }

                        // Later interstitialShow calls report "Ads not ready" until init runs
                        // again. A newer init's listener is kept.
                        if (loadedAd == GoogleInterstitialListener.this) {
                            loadedAd = null;
                        }
                    }
                });
            });
        }
    }

    /**
     * The old listener is replaced right away, before the new load finishes, so
     * interstitialIsReady stays false until this load stores an ad.
     */
    public static void interstitialInit(String adUnitId, Activity activity, WebView webView, String callbackFuncName) {
        loadedAd = new GoogleInterstitialListener();
        // Captured so a show or release before the task runs does not leave it null.
        GoogleInterstitialListener finalAd = loadedAd;

        activity.runOnUiThread(() -> {
            // load posts its own UI-thread task as well. runOnUiThread runs it immediately when
            // already on the UI thread.
            finalAd.load(activity, adUnitId, webView, callbackFuncName);
        });
    }

    /**
     * With no listener, the page gets "Ads not ready" at once. If the listener's ad is still
     * loading, show reports "Ad not ready to show" instead.
     */
    public static void interstitialShow(Activity activity, String callbackFuncName, WebView webView) {
        if (loadedAd == null) {
            final NativeBridge nativeBridge = new NativeBridge(webView);
            nativeBridge.callbackError(callbackFuncName, "interstitialShow", "Ads not ready");
        } else {
            GoogleInterstitialListener finalAd = loadedAd;

            activity.runOnUiThread(() -> finalAd.show(activity, webView, callbackFuncName));

            // Emptied on the caller's thread right after posting, so a second call before the show
            // runs gets "Ads not ready".
            loadedAd = null;
        }
    }

    public static void interstitialRelease() {
        loadedAd = null;
    }

    public static boolean interstitialIsReady() {
        // Requires both an installed listener and a loaded ad. A listener still loading counts as
        // not ready.
        return loadedAd != null && loadedAd.ad != null;
    }
}
