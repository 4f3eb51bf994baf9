/*
 * Lets the user thank for a module by buying through PaymentManager, watching a rewarded ad, or
 * declaring they have no money. It then returns the choice to the calling activity. Each path
 * stores a key ("buy", "see_ad" or "no_money") and reveals the return button. onFatherActivity
 * then sends the key back as "payment_selected" with RESULT_OK.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import timber.log.Timber;

public class PaymentActivity extends BaseActivity {

  private String uid;
  private String paymentSelected;

  private PaymentManager paymentManager;

  /**
   * Records the choice and shows the button that leads to onFatherActivity. A later choice
   * replaces the earlier key.
   */
  private void setSelectedPayment(String paymentSelected) {
    this.paymentSelected = paymentSelected;
    ImageUtils.showAnimated(this, (Button) findViewById(R.id.btn_father_activity), null);
  }

  void hideNoMoneyButtons() {
    findViewById(R.id.btn_no_money).setVisibility(View.GONE);
    findViewById(R.id.thanks_no_money).setVisibility(View.GONE);
  }

  @Override
  protected void resumeMusic(int rewardAmount) {
    Timber.d("whenOnRewardedAdClosed() rewardCount %d", rewardAmount);

    getRewardedAd().loadAd();

    TextView tv = findViewById(R.id.note_earned_reward);

    // Only a positive reward counts as a watched ad. It increments the stored count and selects
    // "see_ad"; otherwise the reward note is hidden.
    if (rewardAmount > 0) {
      AppSettings.getInstance().incrementViewedAdsCount();

      ImageUtils.showAnimated(this, tv, null);

      hideNoMoneyButtons();

      setSelectedPayment("see_ad");
    } else {
      tv.setVisibility(View.GONE);
    }
  }

  public void onClickThanksBuy(View v) {
    Timber.d("onClickThanksBuy()");

    paymentManager.pay();
    setSelectedPayment("buy");
  }

  public void onClickThanksNoMoney(View v) {
    Timber.d("onClickThanksNoMoney()");

    hideNoMoneyButtons();
    findViewById(R.id.btn_no_money).setVisibility(View.GONE);

    ImageUtils.showAnimated(this, (TextView) findViewById(R.id.thanks_no_money), null);

    setSelectedPayment("no_money");
  }

  @Override
  public void onClickThanksSeeAd(View v) {
    super.onClickThanksSeeAd(v);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.payment_activity);

    Intent intent = getIntent();
    uid = intent.getStringExtra("uid");
    Timber.d("onCreate() uid module %s", uid);

    // The null third argument stands where PublishActivity passes a season.
    AppSettings.getInstance().init(this, uid, null);

    paymentManager = PaymentManager.getInstance();
    paymentManager.init2(this, uid);

    final String key = "msg_payment_title_" + uid;

    // Zero marks a missing "msg_payment_title_<uid>" string, which leaves the title as the layout
    // defines it.
    int resId = 0;
    try {
      resId = ImageUtils.getResourceIdOrThrow(this, "string", key);
    } catch (Resources.NotFoundException e) {
      Timber.e("Resource with name %s not found.", key);
    }
    if (resId != 0) {
      TextView tv = findViewById(R.id.title);
      if (tv != null) {
        tv.setText(resId);
      } else {
        Timber.e("TextView for title not found.");
      }
    }

    initAd2();
  }

  /**
   * Returns whatever key was last stored, possibly none if no choice was made.
   */
  public void onFatherActivity(View v) {
    Intent intent = new Intent();
    intent.putExtra("payment_selected", paymentSelected);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
