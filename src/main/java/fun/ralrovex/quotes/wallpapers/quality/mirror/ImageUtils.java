/*
 * Static, stateless helpers shared by the screens. The bitmap helpers form one path:
 * decodeSampledBitmapFromPath loads a file reduced by powers of two but still at least the asked
 * size. scaleBitmapToFit and the crop helpers then bring it to a box. saveBitmap writes the
 * result, which getCachedBitmap reads back from the same cacheDir + key path. The fade helpers
 * take a Callback to run once their animation ends.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Helpers for resources, views, bitmaps and files shared by the screens.
 */
public class ImageUtils {

    public interface Callback {
        void run();
    }

    private static final long FADE_MS = 300;

    /** 0 when there is no resource of that type and name. */
    static int getResourceId(Context context, String type, String name) {
        // getIdentifier takes the name first, then the type; this method's own parameters list the
        // type first.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static int getResourceIdOrThrow(Context context, String type, String name) {
        int id = getResourceId(context, type, name);
        // Resource ids are never 0, so 0 marks a failed lookup.
        if (id == 0) {
            throw new Resources.NotFoundException("Not found a resource " + type + "/" + name + ".");
        }
        return id;
    }

    /** Fades the view in, then runs the callback, if any. */
    static void showAnimated(Context context, View view, Callback after) {
        // Resetting alpha to 0 first makes the fade start from fully transparent, even if the view
        // was partly faded.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // withEndAction runs only when the animation ends normally, not when another animation
        // cancels it.
        view.animate().alpha(1f).setDuration(FADE_MS).withEndAction(() -> {
            if (after != null)
                after.run();
        });
    }

    /** Fades the view out, then runs the callback, if any. The view stays where it is. */
    static void hideView(Context context, View view, Callback after) {
        // Visibility is left as it is, so the transparent view still takes touches and space.
        view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            if (after != null)
                after.run();
        });
    }

    static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    static String getOrientationName(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        // Any value but landscape, even an undefined orientation, gives PORTRAIT.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT";
    }

    static void hideSystemUi(Activity activity) {
        // setSystemUiVisibility replaces the whole flag set; in sticky immersive mode the bars
        // hide again after a swipe shows them.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    static int getScreenRotationDegrees(Activity activity) {
        // Rotation constants run from 0 to 3, so ROTATION_90 gives 90 and ROTATION_270 gives 270.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    static void showOkDialog(Activity activity, int messageId) {
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Builds row i of the list's adapter, which starts rendering its image. */
    static View getListItemView(int i, ListView list) {
        // A null convertView makes the adapter build a fresh row rather than reuse one.
        return list.getAdapter().getView(i, null, list);
    }

    /** Null for an empty list. */
    static Palette.Swatch pickMostPopulousSwatch(List<Palette.Swatch> swatches) {
        Palette.Swatch most = null;
        for (Palette.Swatch swatch : swatches) {
            // Because the test is strictly greater, the first of several equally populous swatches
            // is kept.
            if (most == null || swatch.getPopulation() > most.getPopulation())
                most = swatch;
        }
        return most;
    }

    /**
     * The veil: every character but white space becomes symbols[index].
     */
    static String substituteCharacters(String text, String[] symbols, int index) {
        StringBuilder veiled = new StringBuilder();
        // Stepping by code point keeps a surrogate pair as one character: "a b" with symbol "*"
        // gives "* *", and one emoji gives one symbol, not two.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int c = text.codePointAt(i);
            if (Character.isWhitespace(c))
                veiled.appendCodePoint(c);
            else
                veiled.append(symbols[index]);
        }
        return veiled.toString();
    }

    static TextPaint createStrokePaint(Context context, String fontName, int strokeColor, int shadowColor,
            float shadowRadius, float shadowX, float shadowY) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
        paint.setColor(strokeColor);
        paint.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
        return paint;
    }

    /**
     * The largest size from maxSize down to minSize (in dp) at which the text, laid out boxWidth
     * px wide, is at most boxHeight px tall, or allowedInfelicityHeight (a fraction) more.
     */
    static float fitTextSizeToBox(Context context, String text, TextPaint paint, int boxWidth, int boxHeight,
            int minSize, int maxSize, float allowedInfelicityHeight, float spacingMult, float spacingAdd,
            boolean includePad) {
        float density = context.getResources().getDisplayMetrics().density;
        // With boxHeight 200 and 0.1 allowed, layouts up to 220 px tall fit.
        float limit = boxHeight * (1f + allowedInfelicityHeight);
        // Tries whole dp sizes downward and returns the first that fits. minSize itself is never
        // measured and is returned when no larger size fits. The paint keeps the last size tried.
        for (int size = maxSize; size > minSize; size--) {
            paint.setTextSize(size * density);
            StaticLayout layout = new StaticLayout(text, paint, boxWidth, Layout.Alignment.ALIGN_CENTER,
                    spacingMult, spacingAdd, includePad);
            if (layout.getHeight() <= limit)
                return size;
        }
        return minSize;
    }

    /**
     * Decodes a mutable bitmap halved while it stays at least width x height; null when the file
     * is missing or no picture.
     */
    static Bitmap decodeSampledBitmapFromPath(String path, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads bounds only and decodes no pixels; a file that is not an image gives
        // non-positive sizes.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        options.inSampleSize = 1;
        // Doubles while the next halving still meets both targets: 4000x3000 for 1000x700 gives 4
        // (1000x750), since 8 would give 500x375. A non-positive target keeps 1.
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        // The bitmap is mutable so a Canvas can draw on it, as mergeBitmaps needs of its target.
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scaled so that it covers width x height, keeping its aspect ratio. */
    static Bitmap scaleBitmapToFit(Bitmap bitmap, int width, int height) {
        // The larger ratio makes both sides reach the box, so one side may overflow: 100x50 into
        // 200x200 scales by 4 to 400x200.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * A new mutable width x height bitmap with the source centred on it: cut where the source is
     * larger, transparent around it where it is smaller.
     */
    static Bitmap cropCenter(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Offsets go negative when the source is larger: 400 wide into 200 draws at x = -100.
        new Canvas(result).drawBitmap(source, (width - source.getWidth()) / 2f,
                (height - source.getHeight()) / 2f, null);
        return result;
    }

    /** The largest centred part with the aspect ratio of width x height (all of it for a 0 size). */
    static Bitmap cropToAspectBox(Bitmap image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (width > 0 && height > 0) {
            // Long products compare the two aspect ratios without dividing and without int
            // overflow. A 400x300 image for a 1x1 box: 400 > 300, so w becomes 300, giving a
            // 300x300 crop.
            if ((long) w * height > (long) h * width)
                w = h * width / height;
            else
                h = w * height / width;
        }
        // A new bitmap is made even when nothing is cut.
        return cropCenter(image, w, h);
    }

    static Bitmap cropToSquare(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        return cropCenter(source, size, size);
    }

    /** Draws source onto target at x, y; returns target. */
    static Bitmap mergeBitmaps(Bitmap target, Bitmap source, int x, int y) {
        new Canvas(target).drawBitmap(source, x, y, null);
        return target;
    }

    /** The cached bitmap, mutable, or null when there is no cache or no such entry. */
    static Bitmap getCachedBitmap(String cacheDir, String key, int width, int height) {
        // cacheDir must end with a separator, as the key is appended directly.
        if (cacheDir == null || !new File(cacheDir + key).isFile())
            return null;
        return decodeSampledBitmapFromPath(cacheDir + key, width, height, Bitmap.Config.ARGB_8888);
    }

    static void saveBitmapToCache(String cacheDir, String key, Bitmap bitmap, Bitmap.CompressFormat format,
            int quality) {
        saveBitmap(new File(cacheDir + key), bitmap, format, quality);
    }

    /** Saves the picture and tells the media scanner, so the gallery shows it. */
    static boolean saveImageToGallery(Context context, String path, Bitmap bitmap, Bitmap.CompressFormat format,
            int quality) {
        if (!saveBitmap(new File(path), bitmap, format, quality))
            return false;
        // The scan runs in the background, so the gallery may list the file a moment later.
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
        return true;
    }

    /** Makes the file's folder when missing. */
    private static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // The mkdirs() result is not checked; when the folder can't be made, opening the stream
        // throws and the catch returns false.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException ex) {
            Timber.e(ex, "saveBitmap() Can't write '%s'", file);
            return false;
        }
    }

    static void deleteFileByPath(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // listFiles() is null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        // Children go first because only an empty folder can be deleted.
        file.delete();
    }

    static File createTempDirectory(String prefix) throws IOException {
        // createTempFile reserves a unique name in the temp folder; that file is deleted and a
        // folder is made under the same name.
        File dir = File.createTempFile(prefix + "cache", "");
        if (!dir.delete() || !dir.mkdir())
            throw new IOException("Can't create the folder '" + dir + "'.");
        return dir;
    }
}
