// Stand-in for the ad SDK: a rewarded ad that loads at once and "shows" nothing.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Plain stand-in: loading succeeds on the main looper; showing runs the callbacks
 * (opened, reward of 1, closed) on the main looper. An ad shows once.
 */
public class RewardedAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    /**
     * Always loads, unlike the real ad, which fetches over the network and may call
     * onRewardedAdFailedToLoad.
     */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        handler.post(() -> {
            loaded = true;
            if (callback != null) {
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            handler.post(() -> callback.onRewardedAdFailedToShow(0));
            return;
        }
        loaded = false;
        final RewardItem item = () -> 1;
        handler.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(item);
            callback.onRewardedAdClosed();
        });
    }
}
