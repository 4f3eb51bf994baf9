/*
 * Shows the app's closing screen, either a plain goodbye or an error report. The screen is chosen
 * by an integer error code that arrives in the launching intent along with the module uid, season
 * and a stack trace string. onCreate copies those extras into fields, and getTitleView and
 * getNoteView map the code to views in the layout. When a uid is present, the "allFree" flavor,
 * the paid state and a stored view count decide between drawFree2, which adds payment buttons and
 * an ad, and drawWerePaid2, which shows the plain texts. The stack trace can be mailed from the
 * error button, and destroying the activity ends the process.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.ui.activity.util.ActivityStarter;

import timber.log.Timber;

/**
 * Активити по завершении работы или при ошибке.
 */
public class FinishActivity extends BaseActivity {

    /** Покупки модуля. */
    private PaymentManager purchases;


    /** Идентификатор модуля. */
    private String uid;


    /**
     * Сезон, который выбрал юзер.
     */
    private String season;


    /**
     * Код ошибки для показа этого кода.
     * 0 - неизвестная ошибка.
     * 1 - ошибки нет.
     * 2 - ошибка скачивания модуля.
     * 3 - ошибка установки обоев.
     */
    private int errorType;


    /**
     * Трассировка стека исключения.
     */
    private String exception;


    /**
     * Всплытие в виде НОВОГО действия.
     */
    public static void openWithUnknownError2(Context context, String waitingUidModule,
            Throwable e) {
        Timber.e("openWithUnknownError()");
        Intent intent = new Intent(context, FinishActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the current task first, so
        // the error screen becomes the only one. NEW_TASK also lets a context that is not an
        // activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Timber.d("uidModule %s", waitingUidModule);
        intent.putExtra("uid", waitingUidModule);
        // Code 0 makes getTitleView pick the undefined title and getNoteView the general error
        // note.
        intent.putExtra("error", 0);
        // With a null throwable no exception extra is added, so sendEmail later sends the body
        // without a trace.
        if (null != e) {
            String s = Log.getStackTraceString(e);
            Timber.e(s);
            intent.putExtra("exception", s);
        }
        context.startActivity(intent);
        ActivityStarter.afterStart(context);
    }


    private TextView getNoteView() {
        int id = 0;
        // Only code 1, no error, has its own note; codes 0, 2, 3 and any other value share the
        // general error note.
        switch (errorType) {
            case 1: id = R.id.note_error_none;
                break;
            default: id = R.id.note_error_any;
                break;
        }

        return findViewById(id);
    }


    private TextView getTitleView() {
        int id = 0;
        // Codes 1 to 3 each have their own title; any other value, including the default 0, falls
        // to the undefined title.
        switch (errorType) {
            case 1: id = R.id.title_error_none;
                break;
            case 2: id = R.id.title_error_download_module;
                break;
            case 3: id = R.id.title_error_set_wallpaper;
                break;
            default: id = R.id.title_error_undefined;
                break;
        }

        return findViewById(id);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.finish_activity);

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        Timber.d("onCreate() uid module `%s`", uid);

        season = intent.getStringExtra("season");
        Timber.d("onCreate() season `%s`", season);

        // Код ошибки для показа этого кода.
        errorType = intent.getIntExtra("error", 0);
        Timber.d("onCreate() error %d", errorType);

        exception = intent.getStringExtra("exception");
        Timber.d("onCreate() exception `%s`", exception);

        // Настройки для модуля и сезона.
        AppSettings s = AppSettings.getInstance();

        // An absent or empty uid skips settings, payments and the view counter, so only the plain
        // texts are drawn.
        if (null != uid && !uid.isEmpty()) {
            s.init(this, uid, season);
            purchases = PaymentManager.getInstance();
            purchases.init2(this, uid);

            // Все ли картинки модуля бесплатны.
            String flavorModule = getString(R.string.flavor_module);
            Timber.d("onCreate() flavorModule `%s`", flavorModule);
            boolean allFree = flavorModule.equals("allFree");
            // The count is read before it is incremented. For example, a stored 3 still gives the
            // plain screen, and the next visit, reading 4, passes the check below.
            int countViewedActivity = s.loadViewedActivityCount();
            Timber.d("onCreate() allFree %b countViewedActivity %d", allFree, countViewedActivity);
            s.incrementViewedActivityCount();

            // Если модуль не оплачен и просмотров больше 3, показываются
            // кнопки оплаты и реклама.
            if (allFree) {
                // Only an unpaid module in the allFree flavor can reach drawFree2; every other
                // branch draws the plain texts.
                if (!purchases.isPaid2()) {
                    if (countViewedActivity > 3) {
                        drawFree2();
                        initAd2();
                    } else {
                        drawWerePaid2();
                    }
                } else {
                    drawWerePaid2();
                }
            } else {
                drawWerePaid2();
            }
        } else {
            drawWerePaid2();
        }
    }


    private void drawFree2() {
        Timber.d("drawFree()");

        // Тексты с вариантами ошибок.
        TextView title = getTitleView();
        TextView note = getNoteView();

        // Показ заголовка.
        ImageUtils.showAnimated(this, title, null);


        // Кнопки для оплаты и просмотра рекламы (или отказ от них всех вместе),
        // но без `note`.
        Timber.d("drawFree() error %d", errorType);
        // On any error only the explanatory note joins the title; the payment buttons belong to
        // the no-error screen alone.
        if (1 == errorType) {
            // This read comes after onCreate incremented the counter, so it sees the new value,
            // not the one onCreate tested.
            int countViewedActivity = AppSettings.getInstance().
                    loadViewedActivityCount() ;
            boolean showPaymentButtons = countViewedActivity >= 4;
            Timber.d("drawFree() showPaymentButtons %b countViewedActivity %d",
                    showPaymentButtons, countViewedActivity);
            if (showPaymentButtons) {
                LinearLayout buttons = (LinearLayout)
                        findViewById(R.id.layout_note_thanks);
                ImageUtils.showAnimated(this, buttons, null);
            } else {
                // Показ пояснения.
                ImageUtils.showAnimated(this, note, null);
            }
        } else {
            // Показ пояснения.
            ImageUtils.showAnimated(this, note, null);
        }
    }


    private void drawWerePaid2() {
        Timber.d("drawWerePaid()");

        // Тексты с вариантами ошибок.
        TextView title = getTitleView();
        TextView note = getNoteView();

        ImageUtils.showAnimated(this, title, null);
        ImageUtils.showAnimated(this, note, null);

        // Название приложения модуля.
        int rid = 0;
        // The app name string is looked up by a name built from the uid, e.g. uid "x" gives
        // "app_name_x". A missing resource is only logged, rid stays 0 and the name view keeps its
        // layout text.
        String resourceName = "app_name_" + uid;
        try {
            rid = ImageUtils.getResourceIdOrThrow(this, "string", resourceName);
        } catch (Resources.NotFoundException e) {
            Timber.e("Resource with name %s not found.", resourceName);
        }

        // Установка найденной надписи.
        if (0 != rid) {
            TextView textView = findViewById(R.id.app_name);
            if (null != textView) textView.setText(rid); else {
                Timber.e("TextView for app name not found.");
            }
        }
    }


    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");

        Resources r = getResources();
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{ r.getString(R.string.contact_email) });
        intent.putExtra(Intent.EXTRA_SUBJECT,
                r.getString(R.string.contact_email_title));

        String message = r.getString(R.string.contact_email_body);
        // The stack trace is appended only when one was passed, after a blank line and a label.
        if (null == exception || exception.isEmpty()) {}
        else {
            message += "\n\n" + r.getString(R.string.contact_email_exception) + "\n" +
                    exception;
        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(
                    R.string.msg_send_email)));
            ActivityStarter.afterStart(this);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(
                    R.string.contact_email_body), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        Timber.d("onDestroy()");
        // After the parent's onDestroy the process is ended with status 0, so leaving this screen
        // by any path also ends the app.
        super.onDestroy();

        // Форсировано завершить работу нашей программы здесь.
        System.exit(0);
    }


    @Override
    protected void resumeMusic(int rewardCount) {
        // Receives a reward count, and the next rewarded ad is loaded at once. A positive count
        // records a viewed ad, shows the earned-reward note, hides the no-money option and offers
        // Close. Zero or less hides the note.
        Timber.d("whenOnRewardedAdClosed() rewardCount %d", rewardCount);
        getRewardedAd().loadAd();

        TextView note = (TextView)findViewById(R.id.note_earned_reward);
        if (rewardCount > 0) {
            // Нарисовать
            AppSettings s = AppSettings.getInstance();
            s.incrementViewedAdsCount();

            ImageUtils.showAnimated(this, note, null);
            hideNoMoneyButtons();
            showCloseButton();
        } else {
            note.setVisibility(View.GONE);  // скрыть
        }
    }


    /**
     * Закрытие этого приложения.
     */
    public void onClickErrorNone(View view) {
        // Закрыть все активити приложения.
        finishAffinity();
        // finishAffinity finishes the activities of this task, and the exit then ends the process
        // as well.
        System.exit(0);
    }


    /**
     * Поместить в электронную почту информацию об ошибке.
     */
    public void onClickErrorAny(View view) {
        sendEmail();
    }


    /**
     * Покупка приложения.
     */
    public void onClickThanksBuy(View view) {
        purchases.pay();
        // Close is shown as soon as pay returns, whatever the purchase outcome.
        showCloseButton();
    }


    /**
     * Убрать кнопку 'не хватает денег' и её текст.
     */
    void hideNoMoneyButtons() {
        findViewById(R.id.btn_no_money).setVisibility(View.GONE);
        findViewById(R.id.thanks_no_money).setVisibility(View.GONE);
    }


    /**
     * Показать кнопку Закрыть.
     */
    void showCloseButton() {
        Button closeButton = findViewById(R.id.btn_close);
        // Checking visibility first keeps an already visible button from being animated again.
        if (View.VISIBLE != closeButton.getVisibility()) {
            ImageUtils.showAnimated(this, closeButton, null);
        }
    }


    /**
     * Запуск показа рекламы.
     */
    @Override
    public void onClickThanksSeeAd(View view) {
        super.onClickThanksSeeAd(view);
    }


    /**
     * Не хватает денег для покупки полной версии.
     */
    public void onClickThanksNoMoney(View view) {
        // The no-money button and its text are hidden first, then only the text is brought back
        // with the animation.
        hideNoMoneyButtons();

        ImageUtils.showAnimated(this, (TextView) findViewById(R.id.thanks_no_money), null);

        showCloseButton();
    }
}
