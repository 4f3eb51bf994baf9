/*
 * Checks the screen FinishActivity shows at the end of a flow. Each screen is built from an intent
 * carrying uid, error and exception extras. Every test starts from TestData.reset() and opens
 * screens through open(), which builds, sets up and settles each one. The shared helpers tap,
 * shown and text come from PaymentActivityTest, so every tap here is followed by the same settle.
 * Counts kept across openings within one test (visits, viewed ads, a recorded purchase) decide
 * whether the thanks block appears, so the order of open calls inside a test matters.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static fun.ralrovex.quotes.wallpapers.quality.mirror.PaymentActivityTest.shown;
import static fun.ralrovex.quotes.wallpapers.quality.mirror.PaymentActivityTest.tap;
import static fun.ralrovex.quotes.wallpapers.quality.mirror.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FinishActivity exits the process when destroyed: no test here destroys one. */
@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    /**
     * Indexed by error code: TITLES[e] is the one title expected visible for error e, so the order
     * must follow codes 0 to 3 as the first test loops over them.
     */
    private static final int[] TITLES = {R.id.title_error_undefined, R.id.title_error_none,
            R.id.title_error_download_module, R.id.title_error_set_wallpaper};

    @Before
    public void setUp() {
        TestData.reset();
    }

    /**
     * Defaults the uid to stoics. Each call builds a new activity, which the thanks test counts as
     * one more visit.
     */
    private static FinishActivity open(int error, String exception) {
        return open("stoics", error, exception);
    }

    private static FinishActivity open(String uid, int error, String exception) {
        Intent intent = new Intent(TestData.context(), FinishActivity.class)
                .putExtra("uid", uid).putExtra("error", error).putExtra("exception", exception);
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
        // Lets posted work run before the caller checks visibility, so asserts see the settled
        // screen.
        TestData.settle(500);
        return activity;
    }

    @Test
    public void showsTheTitleAndNoteOfEachError() {
        for (int error = 0; error < 4; error++) {
            FinishActivity activity = open(error, null);
            for (int title : TITLES)
                assertEquals(title == TITLES[error] ? View.VISIBLE : View.GONE, shown(activity, title));
            // Only error 1 gets the no-error note. Every other code, 0 included, gets the general
            // note, which is also the one that mails the stack trace.
            assertEquals(error == 1 ? View.VISIBLE : View.GONE, shown(activity, R.id.note_error_none));
            assertEquals(error == 1 ? View.GONE : View.VISIBLE, shown(activity, R.id.note_error_any));
            // Thanks stays hidden for all four openings: the test began reset, and four openings
            // fall short of the fifth visit on which the next test first sees it.
            assertEquals(View.GONE, shown(activity, R.id.layout_note_thanks));
            assertEquals("Stoic Quote Wallpapers", text(activity, R.id.app_name));
        }
        // The list and language screens report their errors without a module.
        FinishActivity activity = open("", 0, null);
        assertEquals(View.VISIBLE, shown(activity, R.id.title_error_undefined));
        assertEquals(View.VISIBLE, shown(activity, R.id.note_error_any));
        // An empty uid gives the general app name instead of the module's.
        assertEquals("Quote Wallpapers", text(activity, R.id.app_name));
    }

    @Test
    public void fromTheFifthVisitAnUnpaidModuleShowsThanksButtonsThenClose() {
        // Visits one to four show no thanks; the open on the next line is the fifth and the first
        // to show it.
        for (int visit = 1; visit <= 4; visit++)
            assertEquals(View.GONE, shown(open(1, null), R.id.layout_note_thanks));

        FinishActivity activity = open(1, null);
        assertEquals(View.VISIBLE, shown(activity, R.id.layout_note_thanks));
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_see_ad));
        assertEquals(View.GONE, shown(activity, R.id.btn_close));
        // Choosing no money swaps the button for its note, and only then reveals Close, which
        // stays hidden while a choice is pending.
        tap(activity, R.id.btn_no_money);
        assertEquals(View.GONE, shown(activity, R.id.btn_no_money));
        assertEquals(View.VISIBLE, shown(activity, R.id.thanks_no_money));
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_close));

        activity = open(1, null);
        tap(activity, R.id.btn_see_ad);
        // A watched ad is counted in AppSettings: starting from reset, one ad gives a count of 1.
        assertEquals(1, AppSettings.getInstance().loadViewedAdsCount());
        assertEquals(View.VISIBLE, shown(activity, R.id.note_earned_reward));
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_close));

        activity = open(1, null);
        // Recorded before Buy is tapped, so the billing flow finds the purchase and the module
        // counts as paid from then on.
        BillingClient.recordPurchase("stoics_full");
        tap(activity, R.id.btn_buy);
        assertEquals(View.VISIBLE, shown(activity, R.id.btn_close));
        // Paid now: the next visit shows the plain result.
        activity = open(1, null);
        assertEquals(View.GONE, shown(activity, R.id.layout_note_thanks));
        assertEquals(View.VISIBLE, shown(activity, R.id.note_error_none));
    }

    @Test
    public void errorNoteSendsTheStackTraceByEmail() {
        // Error 2 with a two-line exception string. The mail text must end with it verbatim, tab
        // and newline included.
        FinishActivity activity = open(2, "java.io.IOException: no network\n\tat Loader.load");
        tap(activity, R.id.note_error_any);

        // The note starts a chooser that wraps the ACTION_SEND intent, not the send intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("java.io.IOException: no network\n\tat Loader.load"));

        // With activity checking on, starting an intent nothing resolves throws, so the second tap
        // must end in the toast instead of a started mail.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, R.id.note_error_any);
        assertEquals("Hello! Something went wrong in the app.", ShadowToast.getTextOfLatestToast());
    }
}
