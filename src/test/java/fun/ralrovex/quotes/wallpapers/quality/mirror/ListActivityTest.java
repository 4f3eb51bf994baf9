/*
 * Exercises the module list: one row per module, downloads from a local HTTP server, unloading,
 * opening quotes, and single-module flavors. Tests build Configured, a ListActivity whose
 * flavor_module string and asset_servers array come from static fields, so each test picks the
 * flavor and the server. serve() starts an HttpServer over stubs/assets that counts requests,
 * answers 404 for one name and holds another until gate opens, letting a test look at a download
 * part-way. waitFor polls with settle until a condition holds. By default the server points at
 * port 1 on localhost.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Created only by serve(). It is null when a test uses no server or stops it itself, which
     * stopServer checks.
     */
    private HttpServer server;
    /**
     * Incremented once per request received, 404s and held requests included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the held file's request. One count, so a single countDown releases every waiter, and
     * later countDowns do nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void resetStatics() {
        TestData.reset();
        TestData.chooseLanguage("en");
        // allFree lists every module: startShowsARowPerModule expects two rows under it.
        Configured.flavor = "allFree";
        // Port 1 on localhost: without a serve() call, downloads reach nothing that answers.
        Configured.assetServer = "http://127.0.0.1:1";
    }

    @After
    public void stopServer() {
        // Releases any request still held before the server stops, so its handler thread is not
        // left blocked.
        gate.countDown();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void startShowsARowPerModule() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        // Runs pending main-looper tasks so the list has laid out its rows.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("Stoic Wisdom",
                ((TextView) list.getChildAt(0).findViewById(R.id.list_row_title)).getText().toString());
        // The second module is not installed, so its row offers a download with its size.
        assertEquals("Download 4 MB",
                ((TextView) list.getChildAt(1).findViewById(R.id.list_row_download)).getText().toString());
    }

    @Test
    public void downloadSavesTheFilesAndTheRowThenOffersUnload() throws Exception {
        // The winter mp3 is held at the gate, so the download cannot finish until the test opens
        // it.
        serve(null, "stoics_wi.mp3");
        View row = row(start(), 0);
        row.findViewById(R.id.list_row_download).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_row_loader_bar).getVisibility());

        TextView note = row.findViewById(R.id.list_row_loader_note);
        // Eight requests: a jpg and an mp3 for each season, as the checks below show, the held mp3
        // being one of them.
        waitFor(() -> requests.get() == 8);
        TestData.settle(500);
        // The progress note shows a percentage while the held file is still pending.
        assertEquals("Downloading 92%", note.getText().toString());
        // The row is tapped while the download is still running, before the gate releases the last
        // file.
        row.performClick();
        gate.countDown();
        waitFor(() -> text(row, R.id.list_row_correct_downloading).length() > 0);

        assertEquals("Pictures and music are ready. Tap a picture.", text(row, R.id.list_row_correct_downloading));
        assertEquals(View.GONE, row.findViewById(R.id.list_row_loader_bar).getVisibility());
        TestData.settle(1000);
        // Still eight after completion and a further wait, so no file was fetched twice.
        assertEquals(8, requests.get());
        for (String season : TestData.SEASONS) {
            assertSaved("stoics_" + season + ".jpg");
            assertSaved("stoics_" + season + ".mp3");
        }
        // A fresh list reads the installed state, so the row now offers unload instead of
        // download.
        View rebuilt = row(start(), 0);
        assertEquals(View.VISIBLE, rebuilt.findViewById(R.id.list_row_unload).getVisibility());
        assertEquals(View.GONE, rebuilt.findViewById(R.id.list_row_download).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsTheErrorWhichOpensTheErrorScreen() throws Exception {
        // poets_su.jpg answers 404 and nothing is held, so the poets download fails.
        serve("poets_su.jpg", null);
        ListActivity activity = start();
        View poets = row(activity, 1);
        poets.findViewById(R.id.list_row_download).performClick();
        waitFor(() -> text(poets, R.id.list_row_error_downloading).length() > 0);
        // The file that failed is not left in the folder.
        assertFalse(new File(SeasonImageLoader.getFolderPath(activity) + "poets_su.jpg").exists());

        // With the server gone, the stoics download fails on connecting, not with a 404.
        server.stop(0);
        server = null;
        View stoics = row(activity, 0);
        stoics.findViewById(R.id.list_row_download).performClick();
        waitFor(() -> text(stoics, R.id.list_row_error_downloading).length() > 0);
        assertEquals("The download failed. Tap here for details.", text(stoics, R.id.list_row_error_downloading));
        assertEquals(View.GONE, stoics.findViewById(R.id.list_row_loader_bar).getVisibility());
        // A new list still shows the failed poets module as not downloaded.
        assertEquals(View.VISIBLE, row(start(), 1).findViewById(R.id.list_row_download).getVisibility());

        stoics.findViewById(R.id.list_row_error_downloading).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), next.getComponent().getClassName());
        // Error 2 is the code whose title FinishActivityTest expects to be
        // title_error_download_module.
        assertEquals(2, next.getIntExtra("error", -1));
    }

    @Test
    public void unloadAsksWithTheSizeAndOnlyYesDeletes() throws Exception {
        // Puts the stoics files in place without a server; the folder then holds the eight files
        // checked below.
        TestData.install("stoics");
        File folder = new File(SeasonImageLoader.getFolderPath(TestData.context()));
        View row = row(start(), 0);

        row.findViewById(R.id.list_row_unload).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog names the installed module's size.
        assertEquals("Unload 3 MB of pictures and music?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative answer leaves all eight files and the unload button in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestData.settle(500);
        assertEquals(8, folder.list().length);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_row_unload).getVisibility());

        row.findViewById(R.id.list_row_unload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.settle(500);
        // Only the positive answer empties the folder and turns the button into a done note.
        assertEquals(0, folder.list().length);
        assertEquals("Unloaded 3 MB.", text(row, R.id.list_row_correct_unloading));
        assertEquals(View.GONE, row.findViewById(R.id.list_row_unload).getVisibility());
    }

    @Test
    public void aLoadedRowOpensItsQuotesAndAnImageItsSeason() throws Exception {
        TestData.install("stoics");
        ListActivity activity = start();
        View row = row(activity, 0);

        // A plain row tap opens the quotes with an empty season, whereas a season image passes its
        // code, au below.
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExcerptActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("stoics", opened.getStringExtra("uid"));
        assertEquals("", opened.getStringExtra("season"));

        row.findViewById(R.id.list_row_image_au).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("stoics", opened.getStringExtra("uid"));
        assertEquals("au", opened.getStringExtra("season"));
    }

    @Test
    public void aSingleModuleFlavorDownloadsAndOpensByItselfAnUnknownOneTheErrorScreen() throws Exception {
        // Nothing missing and nothing held, so every file downloads.
        serve(null, null);
        // A single-module flavor lists one row and downloads and opens it without a tap.
        Configured.flavor = "stoics";
        ListActivity activity = Robolectric.buildActivity(Configured.class).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCount());

        // The started activity is what marks the end of the download; the saved mp3 is checked
        // after it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExcerptActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("stoics", opened.getStringExtra("uid"));
        assertTrue(new File(SeasonImageLoader.getFolderPath(activity) + "stoics_wi.mp3").isFile());

        // A flavor naming no module gives an empty list and goes straight to the error screen.
        Configured.flavor = "none";
        ListActivity none = Robolectric.buildActivity(Configured.class).setup().get();
        assertEquals(0, ((ListView) none.findViewById(R.id.list)).getCount());
        assertEquals(FinishActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    /** ListActivity built with another flavor_module and asset_servers (the test's server). */
    public static class Configured extends ListActivity {
        /**
         * Read on every lookup, so a test may change it between builds. Static, so it carries over
         * to the next test unless resetStatics sets it again.
         */
        static String flavor;
        static String assetServer;
        /**
         * Built on the first getResources call and reused for the life of this activity.
         */
        private Resources configured;

        @Override
        public Resources getResources() {
            if (configured == null) {
                Resources res = super.getResources();
                // Wraps the real assets, metrics and configuration and overrides only two lookups;
                // every other resource comes from the app.
                configured = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the getString(int) overload is overridden; a lookup through any
                        // other method sees the app's own value.
                        return id == R.string.flavor_module ? flavor : super.getString(id);
                    }

                    @Override
                    public String[] getStringArray(int id) {
                        // A one-element array, so the list has exactly the test's server to try.
                        return id == R.array.asset_servers ? new String[] {assetServer} : super.getStringArray(id);
                    }
                };
            }
            return configured;
        }
    }

    private ListActivity start() {
        // Built as Configured so the static flavor and server apply, then settled before rows are
        // read.
        ListActivity activity = Robolectric.buildActivity(Configured.class).setup().get();
        TestData.settle(500);
        return activity;
    }

    private static View row(ListActivity activity, int i) {
        // getChildAt counts only rows attached on screen, so i must be a visible row.
        return ((ListView) activity.findViewById(R.id.list)).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertSaved(String name) throws IOException {
        // getFolderPath's result is joined straight to the name, as every caller here does, so it
        // ends with a separator.
        File saved = new File(SeasonImageLoader.getFolderPath(TestData.context()) + name);
        // The saved file must equal the served stub byte for byte.
        assertArrayEquals(name, Files.readAllBytes(new File("stubs/assets", name).toPath()),
                Files.readAllBytes(saved.toPath()));
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of settle(100) before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
            TestData.settle(100);
        // Checks once more so that a timeout fails with a message.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Serves stubs/assets: 404 for missing, held waits for the gate. */
    private void serve(String missing, String held) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into assetServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Configured.assetServer = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The path without its leading slash is the file name in stubs/assets.
            String name = exchange.getRequestURI().getPath().substring(1);
            // Counted before any hold, so a held request already shows in the count.
            requests.incrementAndGet();
            if (name.equals(held)) {
                try {
                    // Blocks this server thread until the gate opens, from the test or from
                    // stopServer.
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to answer the request anyway.
                    Thread.currentThread().interrupt();
                }
            }
            File file = new File("stubs/assets", name);
            if (name.equals(missing) || !file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Completes the exchange so the client gets its answer.
            exchange.close();
        });
        server.start();
    }
}
