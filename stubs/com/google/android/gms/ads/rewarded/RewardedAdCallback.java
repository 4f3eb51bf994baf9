// Stand-in for the ad SDK: callback for showing a rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public abstract void onUserEarnedReward(RewardItem item);

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
