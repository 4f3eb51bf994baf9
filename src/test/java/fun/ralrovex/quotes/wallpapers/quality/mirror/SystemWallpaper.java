/*
 * Replaces WallpaperManager.setBitmap with a version that throws IOException while refuse is set,
 * and otherwise keeps a home-screen bitmap in home. Tests set refuse and read home through these
 * statics.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's wallpaper service: Robolectric's own shadow can't load at SDK 35 (it names
 * android.app.wallpaper.WallpaperDescription, which that SDK lacks), so this one keeps the
 * home screen's bitmap, or refuses as a device may. The host's part, for the tests and the start.
 */
@Implements(WallpaperManager.class)
public class SystemWallpaper {
    /**
     * Statics last across tests in one sandbox; TestData.reset doesn't clear them.
     */
    static Bitmap home;
    static boolean refuse;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect crop, boolean allowBackup, int which) throws IOException {
        if (refuse) {
            throw new IOException("Refused.");
        }
        // A lock-only call leaves home as it was; a call with both flags sets it.
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            home = bitmap;
        }
        // The same id, 1, comes back for every accepted call.
        return 1;
    }
}

