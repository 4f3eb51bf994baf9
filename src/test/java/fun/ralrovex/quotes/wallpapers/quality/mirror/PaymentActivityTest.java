/*
 * Checks PaymentActivity, opened with a module uid, and what it answers the screen that started
 * it. The helpers open, tap, shown, text and dialogMessage are package-visible, and
 * FinishActivityTest imports them; each open and tap is followed by settle, so asserts see the
 * finished result. back() presses the Back button and returns the result intent, whose
 * payment_selected extra names the choice. Billing is steered through BillingClient's static
 * recordPurchase and setSetupResponse before the screen acts.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Before
    public void setUp() {
        TestData.reset();
    }

    /**
     * Package-visible so that other tests open the screen the same way.
     */
    static PaymentActivity open(String uid) {
        Intent intent = new Intent(TestData.context(), PaymentActivity.class).putExtra("uid", uid);
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        TestData.settle(500);
        return activity;
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestData.settle(500);
    }

    static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        // Reads the latest dialog of any test step; a test that expects none resets ShadowDialog
        // first.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps Back and returns what the payment screen answers its caller. */
    private static Intent back(PaymentActivity activity) {
        // Back must already be visible, which it only is once a choice has been made.
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_father_activity));
        tap(activity, R.id.btn_father_activity);
        // Back finishes the screen with RESULT_OK for every choice; the choice itself travels in
        // the extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void buyIsAnsweredUnpaidAndReturnsBuy() {
        // poets gets the general title and stoics its own.
        assertEquals("Open all the quotes", text(open("poets"), R.id.title));
        PaymentActivity activity = open("stoics");
        assertEquals("Open all the Stoic quotes", text(activity, R.id.title));
        // Back is hidden until a choice is made.
        assertEquals(View.GONE, shown(activity, R.id.btn_father_activity));

        tap(activity, R.id.btn_buy);

        // Buy with no recorded purchase shows no dialog and leaves the module unpaid, yet the
        // screen still answers buy.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(PaymentManager.getInstance().isPaid2());
        assertEquals("buy", back(activity).getStringExtra("payment_selected"));
    }

    @Test
    public void recordedPurchaseLiftsTheVeilInTheQuotes() throws Exception {
        TestData.chooseLanguage("en");
        TestData.install("stoics");
        // Gives every media source 1000 ms of content, so the quotes screen's player can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent quotes = new Intent(TestData.context(), ExcerptActivity.class).putExtra("uid", "stoics");
        ExcerptActivity excerpt = Robolectric.buildActivity(ExcerptActivity.class, quotes).setup().get();
        TestData.settle(1500);
        // While unpaid, the quotes range 300 to 349 is veiled.
        assertTrue(PaymentManager.getInstance().needsVeil(300, 349));

        PaymentActivity activity = open("stoics");
        BillingClient.recordPurchase("stoics_full");
        tap(activity, R.id.btn_buy);
        assertTrue(PaymentManager.getInstance().isPaid2());

        // Feeds the payment answer back as request code 2, as the quotes screen would receive it.
        excerpt.onActivityResult(2, Activity.RESULT_OK, back(activity));
        TestData.settle(1500);
        // The paid answer lifts the veil on the same range.
        assertFalse(PaymentManager.getInstance().needsVeil(300, 349));
    }

    @Test
    public void noMoneyShowsItsNoteAndReturnsNoMoney() {
        PaymentActivity activity = open("stoics");
        tap(activity, R.id.btn_no_money);

        assertEquals(View.GONE, shown(activity, R.id.btn_no_money));
        assertEquals(View.VISIBLE, shown(activity, R.id.thanks_no_money));
        assertEquals("no_money", back(activity).getStringExtra("payment_selected"));
    }

    @Test
    public void watchedAdCountsAndReturnsSeeAd() {
        // The quotes' music (as on a device, calls that its state forbids throw), and a payment
        // screen closed before this one.
        BaseActivity.player = new MediaPlayer();
        shadowOf(BaseActivity.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Built and destroyed before the screen under test, so the ad is watched on a second
        // payment screen that shares the static player.
        Robolectric.buildActivity(PaymentActivity.class, new Intent(TestData.context(), PaymentActivity.class)
                .putExtra("uid", "stoics")).setup().destroy();
        PaymentActivity activity = open("stoics");
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_see_ad));

        tap(activity, R.id.btn_see_ad);

        // One watched ad, counted from reset.
        assertEquals(1, AppSettings.getInstance().loadViewedAdsCount());
        assertEquals(View.VISIBLE, shown(activity, R.id.note_earned_reward));
        assertEquals(View.GONE, shown(activity, R.id.btn_no_money));
        assertEquals("see_ad", back(activity).getStringExtra("payment_selected"));
    }

    @Test
    public void billingErrorsShowTheirDialogOrGoToTheMarket() {
        // The setup response is set before each open, and the screen built after it reports it as
        // the dialog read next.
        BillingClient.setSetupResponse(BillingClient.BillingResponse.SERVICE_UNAVAILABLE);
        open("stoics");
        assertEquals("The network connection is down. Try again later.", dialogMessage());

        // Response 6 shows the general payment message instead of the network one.
        BillingClient.setSetupResponse(6);
        open("stoics");
        assertEquals("Something went wrong with the payment. Try again later.", dialogMessage());

        // Cleared so that the null check below sees only what this open shows.
        ShadowDialog.reset();
        BillingClient.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        PaymentActivity activity = open("poets");
        assertNull(ShadowDialog.getLatestDialog());
        // With billing unavailable, Buy opens the module's store page instead of a dialog.
        tap(activity, R.id.btn_buy);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=fun.ralrovex.quotes.poets", market.getDataString());
    }
}
