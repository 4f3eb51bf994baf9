/*
 * Drives the app inside Robolectric as a stack of activity controllers. open builds a screen and
 * pushes it along with the intent that started it. start taps the views that find locates, and
 * after each step show follows what the top screen did until nothing changes, then prints and
 * draws it. The screens and starts deques move in lockstep, so a finished screen pops both and
 * hands its result to the screen beneath. Each step waits on settle, so posted work and background
 * tasks finish before anything is read. open must run before show or find, since both peek the top
 * screen.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher would (mvn -q test -Dtest=Start): prints the texts on screen and
 * writes a screenshot to target/start.png. The host's part only: -Dtaps="English|Download 3 MB"
 * taps, in turn, what shows each text ("#id" names a view by its id, for pictures, "#id:N" row N of
 * that list), opening the screens the app starts and handing results back, with a screenshot
 * target/step-N.png each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The top is the screen in view; starts holds each screen's opening intent at the same depth.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> starts = new ArrayDeque<>();
    /**
     * Toast count already reported, so show prints only toasts that appeared since its last call.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // Gives every media source a length of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestData.context(), ListActivity.class));
        show("start");
        int step = 0;
        // An absent property gives one empty string, which is skipped, as is an empty part in
        // "a||b"; "English|Download 3 MB" gives two taps.
        for (String text : System.getProperty("taps", "").split("\\|")) {
            if (text.isEmpty())
                continue;
            View view = find(text);
            if (view == null) {
                System.out.println("No '" + text + "' on screen.");
                // An unfound text ends the run, leaving the rest of the taps untried.
                return;
            }
            System.out.println("> tap " + text);
            // The match is often a label inside a clickable row or button, so this climbs to the
            // nearest ancestor with a click listener.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View)
                view = (View) view.getParent();
            view.performClick();
            // Pre-increment numbers the files from step-1.
            show("step-" + ++step);
        }
    }

    /** Lets the screen settle, follows what it started or finished, then prints and draws it. */
    private void show(String name) throws Exception {
        settle();
        // Each pass handles one event and the loop repeats until a pass finds none. A started
        // screen with a component is opened; an intent without one is only printed; a finishing
        // top with a screen below is popped. The first screen is never popped, even when
        // finishing.
        for (boolean moved = true; moved; ) {
            Activity top = screens.peek().get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            moved = true;
            if (next != null && next.intent.getComponent() != null) {
                open(next.intent);
            } else if (next != null) {
                System.out.println("Sent: " + next.intent);
            } else if (top.isFinishing() && screens.size() > 1) {
                screens.pop();
                // The lower screen gets the finished one's result code and data, matched by the
                // intent it started.
                shadowOf(screens.peek().get()).receiveResult(starts.pop(), shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
            } else {
                moved = false;
            }
            // Lets a newly opened or resumed screen do its work before the next pass looks at it.
            settle();
        }
        Activity top = screens.peek().get();
        System.out.println("== " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // Only the latest dialog is checked, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            printTexts(dialog.getWindow().getDecorView());
        // If several toasts appeared since the last call, only the latest one's text is printed.
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        TestData.settle(500);
        // Drawn a second time after 500 ms of the looper, so work posted by the first draw shows
        // in the saved file.
        root.draw(new Canvas(screen));
        // Path is relative to the working directory; a rerun overwrites the file.
        File png = new File("target/" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Three seconds of the screen's clock, and on while background tasks run (20 s at most). */
    private static void settle() {
        // 3000 ms first, then up to 200 rounds of 100 ms, at most 20 s more, while the pool has
        // active threads.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestData.settle(3000);
        for (int i = 0; i < 200 && pool.getActiveCount() > 0; i++)
            TestData.settle(100);
    }

    private void open(Intent intent) throws Exception {
        // Needs an explicit component naming an Activity subclass; otherwise asSubclass throws.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start, resume and visible before it is pushed.
        screens.push(Robolectric.buildActivity(screen, intent).setup());
        starts.push(intent);
    }

    private View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched instead of the screen, so views behind it can't be tapped.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : screens.peek().get().getWindow().getDecorView();
        // "#list:3" gives ["list", "3"]; "#icon" gives one element and means the view itself.
        String[] idAndRow = text.substring(1).split(":");
        int id = ImageUtils.getResourceId(root.getContext(), "id", idAndRow[0]);
        // Plain text must equal a TextView's whole text; a "#" text matches by id.
        Predicate<View> match = !text.startsWith("#") ? view -> view instanceof TextView
                && text.equals(((TextView) view).getText().toString()) : view -> view.getId() == id;
        View view = find(root, match, true);
        // A second pass accepts shown views outside the visible area, then asks the parents to
        // scroll the view into sight.
        if (view == null && (view = find(root, match, false)) != null) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            TestData.settle(500);
        }
        if (!text.startsWith("#"))
            return view;
        if (idAndRow.length == 1 || view == null)
            return view;
        // A row number requires the id to name a ListView.
        ListView list = (ListView) view;
        int row = Integer.parseInt(idAndRow[1]);
        list.setSelection(row);
        TestData.settle(1000);
        // Children are counted from the first visible row: row 7 with first visible 5 is child 2.
        // A row that isn't laid out gives null.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** The first view that matches, on screen or (scrolled to) on its way there. */
    private static View find(View view, Predicate<View> match, boolean onScreen) {
        // A hidden view, or one with no visible part in the on-screen pass, cuts off its whole
        // subtree. The search is depth-first with parents before children, so a matching parent
        // wins over its children.
        if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect()))
            return null;
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match, onScreen);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        // Buttons are TextViews too, so their labels print in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
