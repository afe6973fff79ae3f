// Stand-in for the Google Mobile Ads service, which no registry serves; not part of its API.
// It answers a load as the service does, after load returns, on the main thread: an ad for a
// non-empty ad unit id, ERROR_CODE_INVALID_REQUEST for an empty one. Nothing is fetched.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdService {
    private AdService() {}

    public static <AdT> void answerLoad(String adUnitId, AdT ad, AdLoadCallback<AdT> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }
}
