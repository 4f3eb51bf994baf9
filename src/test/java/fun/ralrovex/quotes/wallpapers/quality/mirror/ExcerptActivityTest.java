/*
 * Robolectric tests of the excerpt screen with native graphics. setUp resets TestData, installs
 * the module in English and gives every media source a 60000 ms duration with no preparation
 * delay. Each test starts the activity through controller() and start(), then drives the list with
 * scroll() and row(), which send the idle-scroll callback that a real scroll would send.
 * showsFresh() compares a row's image with a fresh render made while the cache folder is renamed
 * away, so a cached image cannot match by accident. The payment tests answer the payment screen's
 * request as it would.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.graphics.Palette;
import android.view.Surface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The quotes screen on the downloaded "stoics": 349 rows, a quote every 23 from row 27, veiled past 276. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcerptActivityTest {

    /**
     * Quotes fall every 23 rows from 27, so LAST_OPEN is 27 + 10 * 23 = 257, the last quote before
     * the veil edge at 276, and FIRST_VEILED is the next one, 27 + 11 * 23 = 280.
     */
    static final int FIRST = 27, LAST_OPEN = 257, FIRST_VEILED = 280;

    ExcerptActivity activity;

    @Before
    public void setUp() throws IOException {
        TestData.reset();
        TestData.chooseLanguage("en");
        TestData.install("stoics");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppSettings.getInstance().resolveCacheDir();
    }

    /** Opens the module in spring, as its season icon on the list screen does; 1500 ms wait out the delay. */
    ActivityController<ExcerptActivity> controller() {
        Intent intent = new Intent(TestData.context(), ExcerptActivity.class)
                .putExtra("uid", "stoics").putExtra("season", "sp");
        return Robolectric.buildActivity(ExcerptActivity.class, intent);
    }

    void start(long settle) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // settling for the given ms.
        activity = controller().setup().get();
        TestData.settle(settle);
    }

    ListView list() {
        return activity.findViewById(R.id.excerpt_list);
    }

    View button(int id) {
        return activity.findViewById(id);
    }

    ImageView icon(String season) {
        return activity.findViewById(ImageUtils.getResourceId(activity, "id", "excerpt_image_" + season));
    }

    /** Scrolls as a user does: the list comes to rest with row i at its top. */
    void scroll(int i) {
        list().setSelection(i);
        TestData.settle(800);
        // setSelection reports no scrolling, so the idle state is sent by hand to the list's own
        // scroll listener.
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestData.settle(800);
    }

    /** Row i as the list shows it, scrolled into view when it is off screen. */
    View row(int i) {
        // An off-screen row is brought in with two rows above it, so row i lands third from the
        // top.
        if (i < list().getFirstVisiblePosition() || i > list().getLastVisiblePosition())
            scroll(i - 2);
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted.
        return list().getChildAt(i - list().getFirstVisiblePosition());
    }

    static Bitmap shown(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.excerpt_row_note_image)).getDrawable()).getBitmap();
    }

    static String raw(View row) {
        return ((TextView) row.findViewById(R.id.excerpt_row_note)).getText().toString();
    }

    /** Whether the row shows what the renderer draws now (the cache set aside, so nothing comes from it). */
    boolean showsFresh(View row, boolean veil, String season) {
        // With the cache renamed aside the renderer can read no cached image; any folder it makes
        // meanwhile is deleted before the original is put back.
        File cache = new File(AppSettings.getInstance().getCacheDir()), aside = new File(cache + "-aside");
        cache.renameTo(aside);
        // The quote text is read back from the row, so the test needs no copy of the module's
        // content.
        Bitmap bitmap = new WallpaperRenderer(activity, new ExcerptNote(raw(row)), veil, "stoics", season, -1)
                .createExcerptImage(false);
        ImageUtils.deleteFileByPath(cache.getPath());
        aside.renameTo(cache);
        // sameAs compares size, config and every pixel.
        return bitmap.sameAs(shown(row));
    }

    void assertSeason(String season, String track) {
        for (String s : TestData.SEASONS)
            assertEquals(s, s.equals(season), icon(s).getColorFilter() == null);
        assertTrue(BaseActivity.player.isPlaying());
        // The player must be playing that season's track from the module folder, named
        // stoics_<season>.mp3.
        assertEquals(DataSource.toDataSource(SeasonImageLoader.getFolderPath(activity) + "stoics_" + season + ".mp3"),
                shadowOf(BaseActivity.player).getDataSource());
        // The toast carries the track title in curly quotes, a newline, then the composer line.
        assertEquals("“" + track + "”\nAntonio Vivaldi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensOnTheModuleWithSeasonsAndRenderedQuotesCentred() {
        start(1500);
        assertEquals("Stoic Wisdom", ((TextView) activity.findViewById(R.id.excerpt_title)).getText().toString());
        assertSeason("sp", "Spring");
        assertEquals(349, list().getCount());
        // The screen opens with row 17 at the top, ten rows above the first quote.
        assertEquals(17, list().getFirstVisiblePosition());
        // Rows without a quote are 14 px tall, which the publish margin in the tap test relies on.
        assertEquals(14, row(FIRST - 1).getHeight());
        View quote = row(FIRST);
        assertTrue(raw(quote).startsWith("No longer talk at all"));
        assertTrue(showsFresh(quote, false, "sp"));

        // The screenshot shows the quote's dark green outline (#1B5E20) in the lower half.
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int outline = 0;
        // Counts lower-half pixels near the outline colour: red and blue under 0x50, and green
        // within 0x20 of 0x5E.
        for (int y = root.getHeight() / 2; y < root.getHeight(); y++)
            for (int x = 0, p; x < root.getWidth(); x++) {
                p = screen.getPixel(x, y);
                outline += Color.red(p) < 0x50 && Math.abs(Color.green(p) - 0x5E) < 0x20 && Color.blue(p) < 0x50 ? 1 : 0;
            }
        assertTrue("outline pixels " + outline, outline > 500);
    }

    @Test
    public void afterTheDelayTheBackgroundFadesInWithMusicAndToast() {
        // Created, its 900 ms post still waiting (showing the window runs the fade-ins' frames,
        // which move the clock on).
        ActivityController<ExcerptActivity> created = controller().create();
        activity = created.get();
        assertTrue(new File(AppSettings.getInstance().getCacheDir()).isDirectory());
        // Before the delay the background is a plain colour and the spring icon still has its
        // filter.
        assertTrue(list().getBackground() instanceof ColorDrawable);
        assertNotNull(icon("sp").getColorFilter());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Focusing the window and waiting 1000 ms passes the 900 ms post, which starts the
        // background fade.
        created.start().postCreate(null).resume().visible().windowFocusChanged(true);
        TestData.settle(1000);
        TransitionDrawable fade = (TransitionDrawable) list().getBackground();
        assertTrue(fade.getDrawable(0) instanceof ColorDrawable);
        Bitmap background = ((BitmapDrawable) fade.getDrawable(1)).getBitmap();
        // Aspect ratios are compared as whole percentages: 480x800 and 960x1600 both give 60, so
        // the background was cut to the list's shape.
        assertEquals(list().getWidth() * 100 / list().getHeight(), background.getWidth() * 100 / background.getHeight());
        assertSeason("sp", "Spring");
    }

    @Test
    public void tappingASeasonSwitchesBackgroundColoursAndMusic() {
        start(1500);
        Object springBackground = list().getBackground();
        icon("su").performClick();
        TestData.settle(1000);
        assertSeason("su", "Summer");
        TransitionDrawable fade = (TransitionDrawable) list().getBackground();
        // The transition starts from the spring background, so the switch fades between the two
        // pictures.
        assertSame(springBackground, fade.getDrawable(0));
        assertTrue(showsFresh(row(FIRST), false, "su"));

        // The current season again: nothing changes.
        int toasts = ShadowToast.shownToastCount();
        // Tapping the already selected season must not replace the background; the toast count is
        // kept for the check below.
        icon("su").performClick();
        TestData.settle(1000);
        assertSame(fade, list().getBackground());

        // A season whose track is missing: its background, but no new track and no toast.
        Object summerPlayer = BaseActivity.player;
        // Deleting autumn's track leaves its picture, so only the audio part of the switch is
        // skipped.
        new File(SeasonImageLoader.getFolderPath(activity) + "stoics_au.mp3").delete();
        icon("au").performClick();
        TestData.settle(1000);
        assertNotSame(fade, list().getBackground());
        // The same player object stays, so no new track was set.
        assertSame(summerPlayer, BaseActivity.player);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void veiledQuotesShowEmojiAndOpenPaymentOpenOnesOpenPublish() {
        start(1500);
        View quote = row(FIRST);
        quote.performClick();
        // A plain quote starts the publish screen with the module, the season and the quote text.
        Intent publish = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("stoics", publish.getStringExtra("uid"));
        assertEquals("sp", publish.getStringExtra("season"));
        assertEquals(raw(quote), publish.getStringExtra("excerpt"));
        // The expected top margin works out to (27 - 17 - 1) * 14 = 9 * 14 = 126 px.
        assertEquals((FIRST - 17 - 1) * 14, publish.getIntExtra("excerpt_margin_top", -1));

        assertTrue(showsFresh(row(LAST_OPEN), false, "sp"));
        View veiled = row(FIRST_VEILED);
        // The veiled row differs from an open rendering and matches a veiled one, so the veil is
        // drawn into the image itself.
        assertFalse(showsFresh(veiled, false, "sp"));
        assertTrue(showsFresh(veiled, true, "sp"));
        veiled.performClick();
        IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        // Veiled quotes start the payment screen for a result with request code 2, which
        // recentred() also uses.
        assertEquals(2, payment.requestCode);
        assertEquals("stoics", payment.intent.getStringExtra("uid"));
    }

    @Test
    public void paymentResultsRebuildRecentreOrOpenTheErrorScreen() {
        start(1500);
        // Both "buy" and "see_ad" replace the list with a new one and show one toast each.
        for (String rebuilding : new String[] {"buy", "see_ad"}) {
            ListView old = list();
            int toasts = ShadowToast.shownToastCount();
            pay(rebuilding);
            TestData.settle(1500);
            assertNotSame(old, list());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        pay("no_money");  // tapped at row 278, past the veil: pulled back before it
        TestData.settle(300);
        // In integer arithmetic 22 * 5 / 4 is 27, so the list is expected to rest with row 249 at
        // its top.
        assertEquals(276 - 22 * 5 / 4, list().getFirstVisiblePosition());
        assertNull(shadowOf(activity).getNextStartedActivity());

        pay("later");
        // "later" sends the user to the finish screen for this module instead.
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("stoics", error.getStringExtra("uid"));
    }

    /** Taps a veiled quote, and the payment screen answers. */
    void pay(String selected) {
        // The tap starts the payment screen, and its intent is then answered with RESULT_OK and
        // the chosen option.
        row(FIRST_VEILED).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("payment_selected", selected));
    }

    @Test
    public void buttonsRerenderAndCachedImagesComeBackRightAfterChanges() {
        start(1500);
        View palette = button(R.id.excerpt_palette), size = button(R.id.excerpt_font_size);
        // Colours cycle in four pairs, so the fifth tap asks again for the first tap's rendering.
        View[] taps = {palette, palette, palette, palette, palette, size, icon("wi"), size};
        Bitmap before = shown(row(FIRST));
        // After each tap the shown image must change and must equal a fresh render; taps 0 to 5
        // render in spring, and from tap 6 on in winter.
        for (int t = 0; t < taps.length; t++) {
            taps[t].performClick();
            TestData.settle(1000);
            View quote = row(FIRST);
            assertFalse("tap " + t, shown(quote).sameAs(before));
            assertTrue("tap " + t, showsFresh(quote, false, t < 6 ? "sp" : "wi"));
            // Each rendering leaves at least one file in the cache folder.
            assertTrue(new File(AppSettings.getInstance().getCacheDir()).list().length > 0);
            before = shown(quote);
        }

        // Turned a quarter, a quote asked for turned and then upright comes back upright.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        WallpaperRenderer renderer = new WallpaperRenderer(activity, new ExcerptNote(raw(row(FIRST))), false, "stoics", "wi", -1);
        Bitmap turned = renderer.createExcerptImage(true);
        // Width and height swap between the turned and the upright rendering.
        assertEquals(turned.getHeight(), renderer.createExcerptImage(false).getWidth());
    }

    // The rules these jobs rest on.

    @Test
    public void veilEdgesMoveWithViewedAdsAndPayment() {
        start(1500);
        PaymentManager veil = PaymentManager.getInstance();
        // The edge for 349 rows is 276: row 276 is open and row 277 veiled.
        assertEquals(276, PaymentManager.firstVeilItem2(349));
        assertFalse(veil.needsVeil(276, 349));
        assertTrue(veil.needsVeil(277, 349));
        // At most five quotes (here 100 rows): rows 56-76 veiled, and past 66 until an ad is watched.
        assertFalse(veil.needsVeil(55, 100));
        assertTrue(veil.needsVeil(56, 100));
        assertTrue(veil.needsVeil(99, 100));

        // The edge stays at 276 through nine viewed ads and moves to 299 on the tenth.
        for (int ad = 1; ad <= 10; ad++) {
            AppSettings.getInstance().incrementViewedAdsCount();
            assertEquals(ad < 10 ? 276 : 299, PaymentManager.firstVeilItem2(349));
        }
        assertFalse(veil.needsVeil(299, 349));
        assertTrue(veil.needsVeil(300, 349));
        assertTrue(veil.needsVeil(76, 100));
        // After the ads, only rows 56 to 76 stay veiled in the 100-row case.
        assertFalse(veil.needsVeil(77, 100));

        // A recorded full purchase, seen by a restarted activity, lifts the veil from every row.
        BillingClient.recordPurchase("stoics_full");
        start(1500);
        assertFalse(veil.needsVeil(348, 349));
    }

    @Test
    public void scrollIndexStartsAt17AndPullsUnpaidPositionsBackBeforeTheVeil() {
        start(1500);
        // Scrolled to {from}, "no money" recentres on {to}; 0 counts as no position yet.
        for (int[] c : new int[][] {{0, 17}, {275, 275}, {276, 276 - 22 * 5 / 4}})
            assertEquals(c[1], recentred(c[0]));
        BillingClient.recordPurchase("stoics_full");
        start(1500);
        // Once the module is paid, no position is pulled back.
        assertEquals(300, recentred(300));
    }

    int recentred(int from) {
        scroll(from);
        assertEquals(from, list().getFirstVisiblePosition());
        // Sends the "no_money" answer straight to onActivityResult with request code 2, without
        // tapping a row.
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("payment_selected", "no_money"));
        TestData.settle(300);
        return list().getFirstVisiblePosition();
    }

    @Test
    public void fontSizeWrapsTo05AndPaletteCyclesFourPairs() throws IOException {
        start(1500);
        AppSettings settings = AppSettings.getInstance();
        // Each tap adds 0.12 from a start of 1.0, and the step after 1.36 wraps to 0.5.
        for (float size : new float[] {1.12f, 1.24f, 1.36f, 0.5f, 0.62f}) {
            button(R.id.excerpt_font_size).performClick();
            assertEquals(size, settings.loadFontSize(), 0.001f);
        }
        // The pairs are made of the background's most populous colour (f) and its text colour (s).
        Bitmap background = ((BitmapDrawable) ((TransitionDrawable) list().getBackground()).getDrawable(1)).getBitmap();
        Palette.Swatch swatch = ImageUtils.pickMostPopulousSwatch(Palette.from(background).generate().getSwatches());
        // ORing with 0xFF000000 forces full alpha, so the colours compare with the opaque ones the
        // settings return.
        int f = swatch.getRgb() | 0xFF000000, s = swatch.getBodyTextColor() | 0xFF000000;
        // Fill and stroke run through the pairs ff, sf, ss, fs and then repeat, so the fifth tap
        // equals the first.
        for (int[] pair : new int[][] {{f, f}, {s, f}, {s, s}, {f, s}, {f, f}}) {
            button(R.id.excerpt_palette).performClick();
            assertEquals(pair[0], settings.loadFillColor());
            assertEquals(pair[1], settings.loadStrokeColor());
        }

        // A background with no swatch (black) leaves the season's two configured colours.
        Bitmap black = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(SeasonImageLoader.getFolderPath(activity) + "stoics_wi.jpg")) {
            black.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        icon("wi").performClick();
        TestData.settle(1000);
        button(R.id.excerpt_palette).performClick();
        assertEquals(0xFF0D47A1, settings.loadFillColor());
        assertEquals(0xFFE3F2FD, settings.loadStrokeColor());
        TestData.settle(1000);
    }
}
