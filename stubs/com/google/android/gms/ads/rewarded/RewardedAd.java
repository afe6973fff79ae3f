// Stand-in for the Google Mobile Ads SDK (see AdService). Showing a rewarded ad earns the reward
// that setReward gave, if any, then reports the ad dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdService;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static RewardItem reward = null;
    private FullScreenContentCallback fullScreenContentCallback = null;

    /** The reward that the next rewarded ads shown earn; null for none. */
    public static void setReward(RewardItem nextReward) {
        reward = nextReward;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdService.answerLoad(adUnitId, new RewardedAd(), callback);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (reward != null) {
            listener.onUserEarnedReward(reward);
        }
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
