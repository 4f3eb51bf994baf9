package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;

import com.google.android.gms.ads.t.b_2;
import com.google.android.gms.ads.t.c_2;
import com.google.android.gms.ads.t.d_2;

/**
 * Holds one rewarded ad. Construction starts the first load.
 */
public class RewardedAdController {

  private Activity activity;
  private d_2 loadCallback;
  private b_2 rewardedAd;

  RewardedAdController(Activity activity, d_2 rewardedAdLoadCallback) {
    this.activity = activity;
    this.loadCallback = rewardedAdLoadCallback;

    loadAd();
  }

  void show(c_2 rewardedAdCallback) {
    rewardedAd.a(activity, rewardedAdCallback);
  }

  boolean isLoaded() {
    return rewardedAd.a();
  }

  /**
   * Each call replaces the ad object, so show() and isLoaded() always refer to the latest request.
   * PaymentActivity calls this after every reward.
   */
  void loadAd() {
    String AD_REWARDED_VIDEO_UNIT_ID = activity.getString(R.string.admob_rewarded_video_unit_id);
    rewardedAd = new b_2(activity, AD_REWARDED_VIDEO_UNIT_ID);
    rewardedAd.a(new com.google.android.gms.ads.d_2.a_2().a(), loadCallback);
  }
}
