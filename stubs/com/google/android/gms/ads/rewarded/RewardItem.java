// Stand-in for the ad SDK: the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

/** A reward: an amount. */
public interface RewardItem {
    /**
     * The real interface also has getType.
     */
    int getAmount();
}
