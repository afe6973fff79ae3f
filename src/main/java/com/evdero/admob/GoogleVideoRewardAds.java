/*
 * Loads and shows rewarded video ads for a WebView page, reporting outcomes through NativeBridge
 * callbacks. rewardVideoInit installs a new listener in the static rewardVideo slot and loads on
 * the UI thread. The loaded ad is kept in loadedRewardedAd, which is static in the nested class
 * and so shared by every listener rather than owned by one. rewardVideoShow runs the current
 * listener's show on the UI thread; show attaches a content callback, presents the ad and clears
 * loadedRewardedAd. On dismissal, whether a reward item was recorded during play decides if the
 * page gets COMPLETED or a SKIPPED error.
 */
package com.evdero.admob;

import android.app.Activity;
import android.webkit.WebView;

import com.evdero.baseutils.NativeBridge;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class GoogleVideoRewardAds
{
    private static final String TAG = "FRVR-Admob";
    /**
     * The current listener. Init replaces it and release clears it, but a show leaves it in place.
     */
    private static GoogleAdsListener rewardVideo = null;

    private static class GoogleAdsListener {
        /**
         * Used by show to present the ad. load takes its own activity argument instead.
         */
        private final Activity activity;
        GoogleAdsConfiguration.AdmobAdState state = GoogleAdsConfiguration.AdmobAdState.UNDEFINED;
        GoogleAdsListener(Activity activity_) {
            activity = activity_;
        }
        public boolean isReady() {
            // Checks the shared static ad, so the answer reflects whichever listener loaded last,
            // not this instance alone.
            return loadedRewardedAd != null;
        }
        /**
         * Maps the SDK error code to a state, using INTERNAL_ERROR for any unlisted code. It then
         * sends the raw code as text with "error" as the context.
         */
        public void reportError(AdError adError, WebView webView,
                                String callbackFuncName) {
            switch (adError.getCode()) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    state = GoogleAdsConfiguration.AdmobAdState.INTERNAL_ERROR;
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    state = GoogleAdsConfiguration.AdmobAdState.INVALID_REQUEST;
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    state = GoogleAdsConfiguration.AdmobAdState.NETWORK_UNAVAILABLE;
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    state = GoogleAdsConfiguration.AdmobAdState.NO_FILL;
                    break;
                case AdRequest.ERROR_CODE_APP_ID_MISSING:
                    state = GoogleAdsConfiguration.AdmobAdState.APP_ID_MISSING;
                    break;
                case AdRequest.ERROR_CODE_MEDIATION_NO_FILL:
                    state = GoogleAdsConfiguration.AdmobAdState.MEDIATION_NO_FILL;
                    break;
                default:
                    state = GoogleAdsConfiguration.AdmobAdState.INTERNAL_ERROR;
                    break;
            }

            final NativeBridge nativeBridge = new NativeBridge(webView);
            nativeBridge.callbackError(callbackFuncName, "error", "" + adError.getCode());
        }
        /**
         * Static, so a newer listener's load overwrites it. rewardVideoRelease leaves it set, and
         * a later listener can show it.
         */
        private static RewardedAd loadedRewardedAd;
        /**
         * Does not post to the UI thread itself; rewardVideoInit wraps the call in runOnUiThread.
         */
        public void load(Activity activity_, String adUnitId,
                         WebView webView, String callbackFuncName) {

            final RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    reportError(loadAdError, webView,callbackFuncName);
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    super.onAdLoaded(ad);
                    // Stored before the page is told, so rewardIsReady is already true when the
                    // success callback runs.
                    loadedRewardedAd = ad;
                    state = GoogleAdsConfiguration.AdmobAdState.READY;
                    final NativeBridge nativeBridge = new NativeBridge(webView);
                    nativeBridge.callbackSuccess(callbackFuncName, true);
                }
            };

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(activity_, adUnitId, adRequest, adLoadCallback);
        }

        /**
         * Static and shared. The reward listener sets it during play, and the dismissal handler
         * reads and clears it.
         */
        private static RewardItem earnedRewardItem = null;

        /**
         * Without a loaded ad, this answers NOT_READY. The content callback is attached before show
         * so that failure and dismissal events are caught.
         */
        public void show(WebView browser, String callbackFuncName) {
            if(loadedRewardedAd != null) {
                loadedRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // reportError overwrites this state from the error code and sends one
                        // error. A second error carrying that state's ordinal follows, so an
                        // internal-error code leads to a second callback with "11".
                        state = GoogleAdsConfiguration.AdmobAdState.INTERNAL_ERROR;
                        reportError(adError, browser, callbackFuncName);

                        final NativeBridge nativeBridge = new NativeBridge(browser);
                        nativeBridge.callbackError(callbackFuncName, "onAdFailedToShowFullScreenContent", "" + state.ordinal());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        // Called when fullscreen content is dismissed.
                        if (earnedRewardItem != null) {

                            earnedRewardItem = null;

                            final NativeBridge nativeBridge = new NativeBridge(browser);
                            nativeBridge.callbackSuccess(callbackFuncName, GoogleAdsConfiguration.AdmobAdState.COMPLETED.ordinal());
                        } else {
                            final NativeBridge nativeBridge = new NativeBridge(browser);
                            // The context is empty, and the SKIPPED ordinal is appended to the
                            // method name, giving "onAdDismissedFullScreenContent14".
                            nativeBridge.callbackError(callbackFuncName, "",
                                    "onAdDismissedFullScreenContent" + GoogleAdsConfiguration.AdmobAdState.SKIPPED.ordinal());

                        }
                    }
                });

                // The reward arrives before dismissal, and the dismissal handler relies on this
                // lambda having recorded it.
                loadedRewardedAd.show(activity, rewardItem -> {
                    state = GoogleAdsConfiguration.AdmobAdState.REWARD_EARNED;
                    earnedRewardItem = rewardItem;
                });
                // An ad shows once, so it is cleared whether or not the reward was earned.
                loadedRewardedAd = null;
            } else {
                final NativeBridge nativeBridge = new NativeBridge(browser);
                nativeBridge.callbackError(callbackFuncName, "rewardVideoShow", "" +
                        GoogleAdsConfiguration.AdmobAdState.NOT_READY.ordinal());
            }
        }
    }

    public static void rewardVideoInit(String adUnitId, Activity activity, WebView webView, String callbackFuncName) {
        rewardVideo = new GoogleAdsListener(activity);
        GoogleAdsListener finalRewardVideo = rewardVideo;

        activity.runOnUiThread(() -> finalRewardVideo.load(activity, adUnitId, webView, callbackFuncName));
    }

    /**
     * Without a listener, the page gets NOT_READY as "2". A listener whose shared ad is not loaded
     * answers the same way inside show.
     */
    public static void rewardVideoShow(Activity activity, String callbackFuncName, WebView webView) {
        if (rewardVideo == null) {
            final NativeBridge nativeBridge = new NativeBridge(webView);
            nativeBridge.callbackError(callbackFuncName, "rewardVideoShow", "" +
                    GoogleAdsConfiguration.AdmobAdState.NOT_READY.ordinal());

        } else {
            GoogleAdsListener finalRewardVideo = rewardVideo;
            activity.runOnUiThread(() -> finalRewardVideo.show(webView, callbackFuncName));
        }
    }

    /**
     * Only drops the listener. Any loaded ad stays in the shared static field.
     */
    public static void rewardVideoRelease() {
        rewardVideo = null;
    }

    public static boolean rewardIsReady() {
        // True only when a listener is installed and the shared static ad has been loaded and not
        // yet shown.
        return rewardVideo != null && rewardVideo.isReady();
    }
}
