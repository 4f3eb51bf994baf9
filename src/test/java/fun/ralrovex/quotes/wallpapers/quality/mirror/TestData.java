/*
 * Helpers the tests call around their steps. reset restores the statics, then tests choose a
 * language or install a module's files before starting screens. settle advances the main looper's
 * clock in 100 ms steps and pauses briefly at each one, so background threads can post what the
 * looper then runs.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** What the tests share: a fresh start, a chosen language, a downloaded module, a settled looper. */
final class TestData {

    /**
     * Season codes in file names: 4 seasons times jpg and mp3 make 8 files per module.
     */
    static final String[] SEASONS = {"sp", "su", "au", "wi"};

    /** Statics live on between tests in one sandbox: start each test as a new process would. */
    static void reset() {
        // Runs before prefs is set to null, since chooseLanguage sets prefs itself before saving.
        chooseLanguage("");
        BaseActivity.prefs = null;
        BaseActivity.player = null;
        PublishActivity.backgroundFragment = null;
        PublishActivity.backgroundAndTextFragment = null;
        PublishActivity.saveToGalleryFragment = null;
        PublishActivity.shareFragment = null;
        // The billing stub forgets recorded purchases and answers setup with OK again.
        BillingClient.reset();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void chooseLanguage(String language) {
        BaseActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context());
        AppSettings.getInstance().saveLanguage(language);
    }

    /** Puts the module's files where a download saves them, as the asset server serves them. */
    static void install(String uid) throws IOException {
        // Files come from stubs/assets under the working directory; a missing one throws
        // NoSuchFileException.
        String folder = SeasonImageLoader.getFolderPath(context());
        for (String season : SEASONS) {
            for (String ext : new String[] {"jpg", "mp3"}) {
                // The name is appended to the folder path with no separator added; uid "x" gives
                // x_sp.jpg up to x_wi.mp3.
                String name = uid + "_" + season + "." + ext;
                // REPLACE_EXISTING lets a module be installed again in the same run.
                Files.copy(new File("stubs/assets", name).toPath(), new File(folder + name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the main looper for that long of its clock while background tasks finish. */
    static void settle(long millis) {
        // Steps round up: 250 ms runs three steps, 300 ms of clock, and 0 runs none. The real 10
        // ms sleep gives background threads time to post.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
