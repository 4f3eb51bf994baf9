/*
 * Common base for the app's activities. It applies the chosen language to each activity's context,
 * handles the language picker's result, and shows a rewarded ad with the music paused and resumed
 * around it. prefs and player are static, so all subclasses share them. prefs is set on the first
 * attachBaseContext and is also read by AppSettings for the language. Choosing a language goes
 * from onSelectLanguage with request code 1 to onActivityResult, which saves the code, updates the
 * locale and recreates the activity. The rewarded ad is created lazily by getRewardedAd.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import common.ui.activity.util.ActivityStarter;

import java.util.Locale;

import timber.log.Timber;

abstract public class BaseActivity extends AppCompatActivity {

    protected static SharedPreferences prefs;


    protected static MediaPlayer player;

    private static Timber.Tree debugTree;

    /**
     * Обновить контекст на основе текущей локали из настроек приложения.
     */
    protected static Context applyLocale(Context context) {
        String code = AppSettings.getInstance().getLanguage();
        Timber.d("updateBaseContextLocale() language is '%s'", code);

        // The code comes from AppSettings.getLanguage, so it is either two letters or "".
        Locale locale = new Locale(code);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // From API 17 a new configuration context is returned for the caller to attach. Older
        // versions update the resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        return context;
    }
    protected void resumeMusic(int rewardAmount) {
        Timber.w("whenOnRewardedAdClosed() call with empty body %d", rewardAmount);
        // Music restarts only if pauseMusic found it playing; rewardAmount is only logged.
        if (player != null && wasPlaying)
            player.start();
    }
    private boolean wasPlaying;
    @Override
    protected void attachBaseContext(Context baseContext) {
        // Must be set before applyLocale, because AppSettings.getLanguage may read these
        // preferences while no code is cached.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);

        Timber.d("attachBaseContext() Device locale before attachBaseContext is %s", ImageUtils.getCurrentLocale(baseContext));

        // Attaching the localized context is what makes this activity's resources use the chosen
        // language.
        super.attachBaseContext(applyLocale(baseContext));

        Timber.d("attachBaseContext() Device locale after attachBaseContext is %s", ImageUtils.getCurrentLocale(baseContext));
    }
    protected RewardedAdController getRewardedAd() {
        // The controller is created on first use and then kept for this activity.
        if (rewardedAd == null)
            initAd2();
        return rewardedAd;
    }


    /** Вызывается после смены языка, перед пересозданием активити. */
    protected void onLanguageChanged() {
    }

    protected void pauseMusic() {
        if (player != null) {
            // Remembered per activity so resumeMusic restarts only what this activity paused.
            wasPlaying = player.isPlaying();
            if (wasPlaying)
                player.pause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one onSelectLanguage uses to start LanguageActivity.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String newLanguage = data.getStringExtra("language_selected");
            Timber.d("onActivityResult() language selected is '%s'", newLanguage);

            AppSettings settings = AppSettings.getInstance();
            String oldLanguage = settings.getLanguage();
            Timber.d("onActivityResult() language current is '%s'", oldLanguage);

            // Nothing happens when the same language is picked again, so the activity is not
            // recreated needlessly.
            if (!newLanguage.equals(oldLanguage)) {
                Timber.d("onActivityResult() Update language to '%s'", newLanguage);
                settings.saveLanguage(newLanguage);
                applyLocale(this);
                onLanguageChanged();
                // Recreating runs attachBaseContext again, which applies the newly saved language
                // to the new instance.
                recreate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityStarter.afterStart(this);
    }

    public void onClickThanksSeeAd(View v) {
        RewardedAdController adController = getRewardedAd();
        // A tap before the ad has loaded is ignored.
        if (!adController.isLoaded()) {
            Timber.w("onClickThanksSeeAd() The rewarded ad wasn't loaded yet.");
            return;
        }

        // Reset so that closing the ad without a reward passes 0 to resumeMusic.
        rewardAmount = 0;

        adController.show(new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Timber.d("onClickThanksSeeAd() callback onUserEarnedReward()");
                rewardAmount = rewardItem.getAmount();
            }
            @Override
            public void onRewardedAdOpened() {
                Timber.d("onClickThanksSeeAd() callback onRewardedAdOpened()");
                pauseMusic();
            }
            @Override
            public void onRewardedAdClosed() {
                Timber.d("onClickThanksSeeAd() callback onRewardedAdClosed()");
                resumeMusic(rewardAmount);
            }
            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                Timber.e("onClickThanksSeeAd() callback onRewardedAdFailedToShow()");
                // After a failed show, a new ad is requested so a later tap can succeed.
                adController.loadAd();
            }
        });
    }

    private int rewardAmount = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Timber.d("onConfigurationChanged()");

        Timber.d("onConfigurationChanged() SCREEN_ORIENTATION_%s", ImageUtils.getOrientationName(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate()");

        super.onCreate(savedInstanceState);

        // The field is static, so the debug tree is created and planted at most once per process.
        if (com.joooonho.BuildConfig.DEBUG && debugTree == null) {
            debugTree = new Timber.DebugTree();
            Timber.plant(debugTree);
        }
    }
    protected void initAd2() {
        // Once an ad loads, the see-ad button is shown with animation if the layout has one and it
        // is not already visible.
        rewardedAd = new RewardedAdController(this, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Timber.d("initAd() callback onRewardedAdLoaded()");
                final Button btnRewardedAd = findViewById(R.id.btn_see_ad);
                if (btnRewardedAd != null && btnRewardedAd.getVisibility() != View.VISIBLE)
                    ImageUtils.showAnimated(BaseActivity.this, btnRewardedAd, null);
            }
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Timber.e("initAd() callback onRewardedAdFailedToLoad() errorCode %d", errorCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Timber.d("onDestroy()");
        super.onDestroy();
        // The player is static, so destroying any activity releases the player that all of them
        // share, and forgets it, so pauseMusic and resumeMusic skip it.
        if (player != null)
            player.release();
        player = null;
    }

    public void onSelectLanguage(View view) {
        Timber.d("onSelectLanguage()");
        // The result comes back to onActivityResult with request code 1.
        startActivityForResult(new Intent(this, LanguageActivity.class), 1);
        ActivityStarter.afterStart(this);
    }

    private RewardedAdController rewardedAd;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system UI is hidden again each time the window regains focus.
        if (hasFocus)
            ImageUtils.hideSystemUi(this);
    }
}
