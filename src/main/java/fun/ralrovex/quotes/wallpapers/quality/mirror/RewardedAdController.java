/*
 * Wraps one RewardedAd for an activity. The constructor loads the first ad, and each loadAd call
 * replaces the current ad with a new one built from the admob_rewarded_video_unit_id string,
 * reporting the load result to the stored callback. show and isLoaded act on whichever instance is
 * current.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdController {

  private Activity activity;
  private RewardedAdLoadCallback loadCallback;
  private RewardedAd rewardedAd;

  RewardedAdController(Activity activity, RewardedAdLoadCallback rewardedAdLoadCallback) {
    this.activity = activity;
    this.loadCallback = rewardedAdLoadCallback;

    loadAd();
  }

  /**
   * Shows the current instance, which is the one most recently created by loadAd.
   */
  void show(RewardedAdCallback rewardedAdCallback) {
    rewardedAd.show(activity, rewardedAdCallback);
  }

  boolean isLoaded() {
    return rewardedAd.isLoaded();
  }

  void loadAd() {
    String AD_REWARDED_VIDEO_UNIT_ID = activity.getString(R.string.admob_rewarded_video_unit_id);
    // A new RewardedAd is created on each call, so a loaded ad is replaced rather than reused.
    rewardedAd = new RewardedAd(activity, AD_REWARDED_VIDEO_UNIT_ID);
    rewardedAd.loadAd(new AdRequest.Builder().build(), loadCallback);
  }
}
