// Stand-in for the Google Mobile Ads SDK (see AdService): an interstitial ad shows nothing here.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdService;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        AdService.answerLoad(adUnitId, new InterstitialAd(), callback);
    }

    public void show(Activity activity) {}
}
