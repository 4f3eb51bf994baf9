// Stand-in for the ad SDK: the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

/** A reward: an amount of some type. */
public interface RewardItem {
    int getAmount();

    String getType();
}
