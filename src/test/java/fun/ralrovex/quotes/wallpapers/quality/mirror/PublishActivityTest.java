/*
 * Checks PublishActivity, which offers four operations on a quote, for one module and season, as
 * ViewPager tabs: set the wallpaper with the quote, set the background alone, share a badge, and
 * save to the gallery. start() saves the last-used tab in AppSettings and opens the screen with
 * uid, season, quote and top margin. It also checks the screen restored that tab. Each page shows
 * progress until its prepared view appears, and tapping it runs the operation. Results are read
 * through static fragments on PublishActivity, SystemWallpaper's static fields, files in the
 * module folder and the FinishActivity intent started at the end.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishActivityTest {

    private static final String QUOTE = "Very little is needed to make a happy life. @ Marcus Aurelius, Meditations";
    /**
     * Top margin in pixels: rows above it must match the background, and the 20 rows below it must
     * show the text.
     */
    private static final int MARGIN = 40;

    private String folder;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        TestData.chooseLanguage("en");
        TestData.install("stoics");
        folder = SeasonImageLoader.getFolderPath(TestData.context());
        // SystemWallpaper's fields are static, so they are cleared or the last set bitmap or
        // refusal would carry into this test.
        SystemWallpaper.home = null;
        SystemWallpaper.refuse = false;
    }

    /** Opens the publish screen for a quote, its tab last used being savedTab, and lets it prepare. */
    private PublishActivity start(int savedTab) {
        // Saves the tab under the same uid and season the intent carries, so the screen restores
        // it on start.
        AppSettings.getInstance().init(TestData.context(), "stoics", "wi");
        AppSettings.getInstance().saveCurrentItem(savedTab);
        Intent intent = new Intent(TestData.context(), PublishActivity.class)
                .putExtra("uid", "stoics").putExtra("season", "wi")
                .putExtra("excerpt", QUOTE).putExtra("excerpt_margin_top", MARGIN);
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
        // Long enough for the pages to prepare their bitmaps before anything is asserted.
        TestData.settle(3000);
        assertEquals(savedTab, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        return activity;
    }

    /** Pixels in rows top to bottom that differ clearly between the two bitmaps. */
    private static int changed(Bitmap a, Bitmap b, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                // A pixel counts when its red, green and blue differences sum above 60, so small
                // encoding differences are ignored: 10+20+30=60 does not count, 61 does.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q)) > 60) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The page's prepared view, shown once its progress has gone. */
    private static View prepared(View page) {
        // The progress view must be gone before the prepared view is used.
        assertEquals(View.GONE, page.findViewById(R.id.state_progress).getVisibility());
        View view = page.findViewById(R.id.state_prepared);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    private static Bitmap shown(View page, int imageId) {
        // Assumes the image holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) page.findViewById(imageId)).getDrawable()).getBitmap();
    }

    /** Tab i of the tab bar: its content (icon, title) and its indicator. */
    private static ViewGroup tab(PublishActivity activity, int i) {
        // The tab layout's first child is the strip holding one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        return (ViewGroup) strip.getChildAt(i);
    }

    /** The screen started last, which must be the finish screen. */
    private static Intent finished(PublishActivity activity) {
        // Reads the earliest started intent not yet read, so any intent started before it must
        // have been read already.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void setBackgroundAndTextSetsTheQuoteOverTheBackground() {
        // Saving this operation's type as the tab opens the screen on its page with no tab tap.
        PublishActivity activity = start(SetBackgroundAndTextFragment.getOperationType());
        View page = PublishActivity.backgroundAndTextFragment.getView();
        prepared(page).performClick();
        TestData.settle(1000);

        Bitmap set = SystemWallpaper.home;
        // The background fragment's bitmap is the base the quote is drawn on.
        Bitmap background = PublishActivity.backgroundFragment.background;
        assertTrue(set.sameAs(shown(page, R.id.image_wp)));
        assertEquals(background.getWidth(), set.getWidth());
        assertEquals(background.getHeight(), set.getHeight());
        // Rows above MARGIN are untouched background; over 100 changed pixels in the next 20 rows
        // show the quote drawn there.
        assertEquals(0, changed(set, background, 0, MARGIN));
        assertTrue(changed(set, background, MARGIN, MARGIN + 20) > 100);
        // Success ends on the finish screen with error 1, whose title FinishActivityTest expects
        // to be title_error_none.
        assertEquals(1, finished(activity).getIntExtra("error", 0));
    }

    @Test
    public void setBackgroundSetsTheBackgroundAlone() {
        PublishActivity activity = start(SetBackgroundFragment.getOperationType());
        View page = PublishActivity.backgroundFragment.getView();
        prepared(page);
        // This page runs on a tap of its title, not of the prepared view.
        page.findViewById(R.id.title).performClick();
        TestData.settle(1000);

        Bitmap set = SystemWallpaper.home;
        Bitmap saved = BitmapFactory.decodeFile(folder + "background.jpg");
        // Every row of the set bitmap matches background.jpg.
        assertEquals(0, changed(set, saved, 0, set.getHeight()));
        // It still differs from the quote wallpaper where the text begins, so no text was set.
        assertTrue(changed(set, PublishActivity.backgroundAndTextFragment.wallpaper, MARGIN, MARGIN + 20) > 100);
        assertEquals(1, finished(activity).getIntExtra("error", 0));
    }

    @Test
    public void shareSendsTheBadgeFile() {
        PublishActivity activity = start(ShareOperation.getOperationType());
        View page = PublishActivity.shareFragment.getView();
        prepared(page).performClick();
        TestData.settle(1000);

        File file = new File(folder + "badge.png");
        Bitmap badge = BitmapFactory.decodeFile(file.getPath());
        assertTrue(badge.sameAs(shown(page, R.id.image_share)));
        // Transparent corner and opaque centre: the badge PNG keeps transparency around its
        // content.
        assertEquals(0, Color.alpha(badge.getPixel(0, 0)));
        assertEquals(255, Color.alpha(badge.getPixel(badge.getWidth() / 2, badge.getHeight() / 2)));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Shared as a file Uri of the same badge.png.
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveToGalleryWritesBackgroundAndWallpaper() {
        // Starts on tab 0 and reaches the gallery page by tapping its tab, unlike the other tests.
        PublishActivity activity = start(0);
        tab(activity, SaveToGalleryFragment.getOperationType()).performClick();
        TestData.settle(3000);
        View page = PublishActivity.saveToGalleryFragment.getView();
        prepared(page).performClick();
        TestData.settle(1000);

        Bitmap background = BitmapFactory.decodeFile(folder + "background.jpg");
        Bitmap wallpaper = BitmapFactory.decodeFile(folder + "wallpaper.jpg");
        assertEquals(0, changed(background, shown(page, R.id.image_bg), 0, background.getHeight()));
        assertEquals(0, changed(wallpaper, background, 0, MARGIN));
        assertTrue(changed(wallpaper, background, MARGIN, MARGIN + 20) > 100);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder + "background.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder + "wallpaper.jpg"));
        // The tab bar is hidden once the save has run.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(1, finished(activity).getIntExtra("error", 0));
        // The last tab used is saved, so the next start opens on it.
        assertEquals(SaveToGalleryFragment.getOperationType(), AppSettings.getInstance().loadCurrentItem());
    }

    @Test
    public void tabsShowEachPageInTheSeasonColour() {
        // Tab 2 is saved, so only its indicator is visible at first.
        PublishActivity activity = start(2);
        String[] titles = {"Wallpaper with quote", "Wallpaper", "Share", "Save to gallery"};
        int colour = activity.getResources().getColor(R.color.season_wi, activity.getTheme());
        for (int i = 0; i < titles.length; i++) {
            ViewGroup tab = tab(activity, i);
            // Each tab holds its content as child 0 (icon, then title) and its indicator as child
            // 1.
            ViewGroup content = (ViewGroup) tab.getChildAt(0);
            assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
            assertEquals(titles[i], ((TextView) content.getChildAt(1)).getText().toString());
            // Every indicator has the winter season colour, whether shown or not.
            assertEquals(colour, ((ColorDrawable) tab.getChildAt(1).getBackground()).getColor());
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, tab.getChildAt(1).getVisibility());
        }
        tab(activity, 0).performClick();
        TestData.settle(1000);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // Tapping tab 0 moves both the pager and the visible indicator to it.
        assertEquals(View.VISIBLE, tab(activity, 0).getChildAt(1).getVisibility());
    }

    @Test
    public void refusedWallpaperShowsTheErrorThenTheErrorScreen() throws Exception {
        // Both wallpaper operations in one test: setUp is rerun each round to clear the statics
        // before the refusal is switched on.
        for (int tab : new int[] {SetBackgroundFragment.getOperationType(), SetBackgroundAndTextFragment.getOperationType()}) {
            setUp();
            SystemWallpaper.refuse = true;
            PublishActivity activity = start(tab);
            View page = (tab == SetBackgroundFragment.getOperationType() ? PublishActivity.backgroundFragment
                    : PublishActivity.backgroundAndTextFragment).getView();
            prepared(page).performClick();
            TestData.settle(1000);

            assertEquals(View.VISIBLE, page.findViewById(R.id.state_operation_error).getVisibility());
            // Error 3 is the code whose title FinishActivityTest expects to be
            // title_error_set_wallpaper.
            assertEquals(3, finished(activity).getIntExtra("error", 0));
        }
    }

    @Test
    public void missingUidOrQuoteOpensTheErrorScreen() {
        Intent noUid = new Intent(TestData.context(), PublishActivity.class).putExtra("excerpt", QUOTE);
        Intent noQuote = new Intent(TestData.context(), PublishActivity.class).putExtra("uid", "stoics");
        for (Intent intent : new Intent[] {noUid, noQuote}) {
            PublishActivity activity = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
            Intent error = finished(activity);
            assertEquals(0, error.getIntExtra("error", -1));
            // A missing uid is reported as an empty uid; a missing quote keeps the given uid.
            assertEquals(intent == noUid ? "" : "stoics", error.getStringExtra("uid"));
            // The pager never gets an adapter when the screen goes straight to the error screen.
            assertNull(((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter());
        }
    }
}
