/*
 * Renders a quote wallpaper as bitmaps and applies it to the device. The parts are a background
 * cropped to the screen, the quote text drawn with an outline, their combination, and a blurred
 * badge. Each create method first looks in a disk cache under a key built from pack, image,
 * rotation and text settings; on a miss it renders the bitmap and saves it there.
 * createImageForBackground and createImageForExcerpt make the parts that createImageForWallpaper
 * merges, and createBlotBlurBadge calls both itself. The context is cast to Activity for every
 * rotation lookup, so it must be one.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import common.android.app.ScreenUtils;
import common.android.app.blur.BlotBlur;

import core.app.asset.download.DownloadModule;

import timber.log.Timber;

/**
 * One renderer serves a single quote on a single background image of a pack. The two getters let
 * callers tell which image it was built for.
 */
class WallpaperRenderer {
    /**
     * These prefixes start the cache keys, so background, excerpt, wallpaper and badge bitmaps
     * never share a file name even when the rest of the key matches.
     */
    private static String backgroundTag = "background";
    private static String excerptTag = "excerpt";
    private static String wallpaperTag = "wallpaper";
    private static String badgeTag = "badge";

    private boolean withEmoji;
    private Context context;
    private String packName;
    private String imageName;
    private ExcerptNote quote;
    /**
     * Read once from settings in the constructor. Every save step is skipped while it is null.
     */
    private String cacheDir;
    /**
     * A value of -1 places the excerpt at two fifths of the free vertical space. Any other value
     * is used directly as the pixel offset from the top.
     */
    private int topMargin;

    WallpaperRenderer(Context context, ExcerptNote quote, boolean withEmoji, String packName, String imageName, int topMargin) {
        this.context = context;
        this.quote = quote;
        this.withEmoji = withEmoji;
        this.packName = packName;
        this.imageName = imageName;
        this.topMargin = topMargin;

        this.cacheDir = AppSettings.getInstance().getCacheDir();
        Timber.d("Wallpaper() cacheDir %s", cacheDir);
    }

    String getImageName() {
        return imageName;
    }

    String getPackName() {
        return packName;
    }

    /**
     * Draws the layout twice on the same canvas, first as an outline and then filled, so the fill
     * covers the inner half of the stroke. The bitmap is the layout size plus twice bw and bh. The
     * translate moves the text by bw/2 and bh/2, so with the zeros passed here the text starts at
     * 0,0. textPaint is changed and left in fill style with stroke width 0.
     */
    private static Bitmap image2TextWithStroke(StaticLayout sl, float bw, float bh, TextPaint textPaint, float webStrokeWidth, int webStrokeColor, int fill) {
        int w = sl.getWidth();
        int h = sl.getHeight();
        Bitmap bmp = Bitmap.createBitmap((int) (w + bw * 2), (int) (h + bh * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int paddingLeft = (int) ((bmp.getWidth() - w - bw) / 2);
        int paddingTop = (int) ((bmp.getHeight() - h - bh) / 2);
        canvas.translate(paddingLeft, paddingTop);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(webStrokeColor);
        textPaint.setStrokeWidth(webStrokeWidth);
        sl.draw(canvas);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(fill);
        textPaint.setStrokeWidth(0);
        sl.draw(canvas);

        return bmp;
    }

    private String getCacheKeyForBadge(int verticalMargin, int horizontalMargin) {

        // The badge key hashes the background key and the excerpt key together, so a change to
        // either gives a new badge.
        String cacheKey = getCacheKeyForBackground() + excerptCacheKey(verticalMargin, horizontalMargin);

        return badgeTag + "-" + buildCacheKey(cacheKey);
    }

    /**
     * Prefixes language, pack and image. An empty s returns that prefix alone; otherwise the
     * absolute hash of s is appended, for example "en-p-img-48213".
     */
    private String buildCacheKey(String s) {
        String result = AppSettings.getInstance().getLanguage() + "-" + packName + "-" + imageName;
        return s.isEmpty() ? result : result + "-" + StrictMath.abs(s.hashCode());
    }

    private String excerptCacheKey(int verticalMargin, int horizontalMargin) {

        // Rotation is part of the key, so each screen orientation keeps its own cached text.
        int screenRotationDegrees = ImageUtils.getScreenRotationDegrees((Activity) context);

        AppSettings appSettings = AppSettings.getInstance();

        // create a unique name for the cache key
        int minFontSize = appSettings.getMinFontSize();
        int maxFontSize = appSettings.getMaxFontSize();
        int strokeColor = appSettings.loadStrokeColor();
        int fillColor = appSettings.loadFillColor();
        float fontSizePercent = appSettings.loadFontSize();
        // The font size factor is scaled by ten and truncated, so 1.25 becomes 12 and 1.21 also
        // gives 12. Colors enter as absolute values.
        String s = screenRotationDegrees + "-" + verticalMargin + "-" + horizontalMargin
                + "-" + minFontSize + "-" + maxFontSize
                + "-" + StrictMath.abs(strokeColor) + "-" + StrictMath.abs(fillColor)
                + "-" + (int)(fontSizePercent * 10f)
                + "-" + quote.getKey();
        Timber.d("getCacheKeyForExcerpt() s %s", s);

        return excerptTag + "-" + buildCacheKey(s);
    }

    private String getCacheKeyForWallpaper(int verticalMargin, int horizontalMargin) {

        // Same inputs as the badge key; only the prefix differs.
        String cacheKey = getCacheKeyForBackground() + excerptCacheKey(verticalMargin, horizontalMargin);

        return wallpaperTag + "-" + buildCacheKey(cacheKey);

    }

    /**
     * Unlike the other keys, this one has no language and is not hashed, so the pack and image
     * names appear in it as plain text.
     */
    private String getCacheKeyForBackground() {

        int screenRotationDegrees = ImageUtils.getScreenRotationDegrees((Activity) context);

        String s = packName + "-" + imageName + "-" + screenRotationDegrees;
        return backgroundTag + "-" + s;
    }

    /**
     * Sized from the shorter screen side so the badge fits in either orientation.
     */
    Bitmap createBlotBlurBadge() {

        final int screenWidth = ScreenUtils.getScreenWidth(context);
        final int screenHeight = ScreenUtils.getScreenHeight(context);
        Timber.d("createBlotBlurBadge() screen size %d x %d", screenWidth, screenHeight);

        int size = screenWidth < screenHeight ? screenWidth : screenHeight;

        // On a 1080 x 2340 screen the size is 1080, the text box width is 1047 (97%) and the box
        // height is 649 (62% of the width).
        final int verticalMargin = size * 97 / 100;
        final int horizontalMargin = verticalMargin * 62 / 100;
        Timber.d("createBlotBlurBadge() boxExcerptSize %d x %d", verticalMargin, horizontalMargin);

        // If it was rendered earlier, return it back.
        final String key = getCacheKeyForBadge(verticalMargin, horizontalMargin);
        Bitmap result = ImageUtils.getCachedBitmap(cacheDir, key, size, size);
        if (result != null) {
            Timber.d("createBlotBlurBadge() Found in cache.");
            return result;
        }
        Timber.d("createBlotBlurBadge() Not found in cache.");

        // Passes rotate false so the badge text stays upright. The excerpt is cached under its own
        // key as a side effect.
        Bitmap textOriginal = createImageForExcerpt(verticalMargin, horizontalMargin, false);
        int textWidth = textOriginal.getWidth();
        int textHeight = textOriginal.getHeight();
        Timber.d("createBlotBlurBadge() textOriginal size %d x %d", textWidth, textHeight);
        // The text may be taller than the box; only the box height is used to size the badge
        // background.
        int excerptHeight = StrictMath.min(horizontalMargin, textOriginal.getHeight());

        Bitmap bmOriginal = createImageForBackground(false);

        int padding = (int) ScreenUtils.dpToPx(4.75f, context);
        Timber.d("createBlotBlurBadge() padding %d", padding);

        // Continuing the 1080 x 2340 example at density 3, padding is 14 px, so bgWidth is 1047 *
        // 119 / 100 + 28 = 1273. bgHeight is twice the capped text height plus 28.
        int bgWidth = verticalMargin * 119 / 100 + padding + padding;
        int bgHeight = excerptHeight + excerptHeight + padding + padding;
        Timber.d("createBlotBlurBadge() bgSize %d x %d", bgWidth, bgHeight);
        // Only the crop is used further on, so the full background is recycled right after it.
        Bitmap bmBackground = ImageUtils.cropCenter(bmOriginal, bgWidth, bgHeight);
        if (bmOriginal != null) {
            bmOriginal.recycle();
        }

        // align text to center
        int bgCX = (bgWidth - textWidth) / 2;
        int bgCY = (bgHeight - textHeight) / 2;
        // The text is centered and then lifted by four paddings above the center.
        ImageUtils.mergeBitmaps(bmBackground, textOriginal, bgCX, bgCY + -padding * 4);

        if (textOriginal != null) {
            textOriginal.recycle();
        }

        // The blur runs on the merged picture, so text and background are blurred together before
        // the result is cached as a lossless PNG.
        BlotBlur blotBlur = new BlotBlur(bmBackground, context.getResources());
        result = blotBlur.apply();

        if (cacheDir != null && result != null) {
            Timber.d("createBlotBlurBadge() Save to cache.");
            ImageUtils.saveBitmapToCache(cacheDir, key, result, Bitmap.CompressFormat.PNG, 100);
        }

        return result;
    }

    /**
     * Despite their names, verticalMargin is the layout width in pixels and horizontalMargin the
     * box height passed to the font fitting.
     */
    Bitmap createImageForExcerpt(int verticalMargin, int horizontalMargin, boolean rotate) {
        Timber.d("createImageForExcerpt()");

        if (quote == null) {
            return null;
        }

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        Timber.d("createImageForExcerpt() screen size %d x %d", screenWidth, screenHeight);
        // The longer screen side bounds the cache decode, so one bound works for both
        // orientations.
        if (screenWidth <= screenHeight) {
            screenWidth = screenHeight;
        }

        // If it was rendered earlier, return it back. Turned and upright renderings are kept apart.
        String key = excerptCacheKey(verticalMargin, horizontalMargin) + "-" + rotate;
        Bitmap backCached = ImageUtils.getCachedBitmap(cacheDir, key, screenWidth, screenWidth);
        if (backCached != null) {
            Timber.d("createImageForExcerpt() Found in cache.");
            return backCached;
        }
        Timber.d("createImageForExcerpt() Not found in cache.");

        AppSettings appSettings = AppSettings.getInstance();

        Timber.d("createImageForExcerpt() boxWidth x boxHeight %d x %d", verticalMargin, horizontalMargin);
        int minFontSize = appSettings.getMinFontSize();
        int maxFontSize = appSettings.getMaxFontSize();
        int strokeColor = appSettings.loadStrokeColor();
        int fillColor = appSettings.loadFillColor();
        float fontSizeCoeff = appSettings.loadFontSize();
        String fontName = appSettings.getFontName();

        float webStrokeWidth = ScreenUtils.dpToPx(appSettings.getStrokeWidth(), context);
        float allowedInfelicityHeight = appSettings.getAllowedInfelicityHeight();
        float spacingMult = appSettings.getSpacingMult();
        float spacingAdd = appSettings.getSpacingAdd();
        int shadowColor = appSettings.getShadowColor();
        float shadowRadius = appSettings.getShadowRadius();
        float shadowX = appSettings.getShadowX();
        float shadowY = appSettings.getShadowY() * 1f;

        TextPaint textPaint = ImageUtils.createStrokePaint(context, fontName, strokeColor, shadowColor, shadowRadius, shadowX, shadowY);
        // Finds a size that fits the text in the box within the min and max limits. The user
        // factor is applied after fitting, so a factor above 1 can push text past the box.
        float fontSizePx = ImageUtils.fitTextSizeToBox(context, quote.getText(), textPaint, verticalMargin, horizontalMargin,
                minFontSize, maxFontSize, allowedInfelicityHeight, spacingMult, spacingAdd, false);
        // Apply coefficients
        fontSizePx *= fontSizeCoeff;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // No extra border is added around the text bitmap.
        float bw = 0 * metrics.density;
        float bh = 0 * metrics.density;

        Bitmap result;
        // The fitted size is multiplied by display density and truncated. For example 20 at
        // density 3 gives 60.
        textPaint.setTextSize((int) (fontSizePx * metrics.density));

        String alienTextText = quote.getText();
        // With withEmoji on, characters in the text are replaced using this four-entry array and a
        // season index taken from the image name.
        String[] arrayEmoji = { "\uD83C\uDF3C", "\uD83C\uDF3B", "\uD83C\uDF41", "\u2744\uFE0F" };
        if (withEmoji) {
            alienTextText = ImageUtils.substituteCharacters(alienTextText, arrayEmoji, SeasonSettings.getSeasonIndex(imageName));
        }

        // The layout wraps to the box width and centers every line.
        StaticLayout staticLayout = new StaticLayout(alienTextText, textPaint, verticalMargin, Layout.Alignment.ALIGN_CENTER, spacingMult, spacingAdd, false);

        result = image2TextWithStroke(staticLayout, bw, bh, textPaint, webStrokeWidth, strokeColor, fillColor);

        if (quote.hasAuthor()) {
            // The author text is two thirds of the quote size, with minFontSize as its floor. A
            // quote at 60 px gives 40; with minFontSize 45 it becomes 45.
            int fontSize = (int) (fontSizePx * metrics.density) * 2 / 3;
            fontSize = fontSize < minFontSize ? minFontSize : fontSize;
            textPaint.setTextSize(fontSize);
            String alienAuthor = quote.getAuthor();
            // A non-empty source goes on its own line below the author.
            alienAuthor = quote.getSource().isEmpty() ? alienAuthor : alienAuthor + "\n" + quote.getSource();

            if (withEmoji) {
                alienAuthor = ImageUtils.substituteCharacters(alienAuthor, arrayEmoji, SeasonSettings.getSeasonIndex(imageName));
            }

            staticLayout = new StaticLayout(alienAuthor, textPaint, verticalMargin, Layout.Alignment.ALIGN_CENTER, spacingMult, spacingAdd, false);
            Bitmap author = image2TextWithStroke(staticLayout, bw, bh, textPaint, webStrokeWidth, strokeColor, fillColor);

            int w = result.getWidth();

            // The gap between quote and author is half the author font size.
            int rh = fontSize / 2;

            int h = result.getHeight() + rh
                    + author.getHeight();

            Bitmap cat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            ImageUtils.mergeBitmaps(cat, result, 0, 0);
            // Both layouts use the same width, so the author bitmap is as wide as the quote bitmap
            // and lands at x 0 along the bottom edge. Its lines are centered by the layout.
            ImageUtils.mergeBitmaps(cat, author, w - author.getWidth(), h - author.getHeight());

            result = cat;
            author.recycle();
        }

        if (rotate) {
            // Rotate bm
            int deg = ImageUtils.getScreenRotationDegrees((Activity) context);
            Matrix matrix2 = new Matrix();
            matrix2.postRotate(deg);
            // Rotation creates a new bitmap by the current screen rotation. A rotated result is
            // cached under the true key.
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix2, false);
        }

        Timber.d("createImageForExcerpt() bm width x height %d x %d", result.getWidth(), result.getHeight());

        if (cacheDir != null && result != null) {
            Timber.d("createImageForExcerpt() Save to cache.");
            ImageUtils.saveBitmapToCache(cacheDir, key, result, Bitmap.CompressFormat.PNG, 100);
        }

        return result;
    }

    /**
     * Draws the excerpt onto imageBg and returns imageBg itself when rotate is false. The caller's
     * background bitmap is therefore the composite afterwards.
     */
    Bitmap createImageForWallpaper(Bitmap imageBg, Bitmap imageExcerpt, boolean rotate) {
        Timber.d("createImageForWallpaper()");

        Timber.d("createImageForWallpaper() imageBg %d x %d", imageBg.getWidth(), imageBg.getHeight());

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        Timber.d("createImageForWallpaper() screen size %d x %d", screenWidth, screenHeight);
        if (screenWidth <= screenHeight) {
            screenWidth = screenHeight;
        }

        // If it was rendered earlier, return it back.
        String key = getCacheKeyForWallpaper(imageExcerpt.getWidth(), imageExcerpt.getHeight()) + "-" + rotate;
        Bitmap result = ImageUtils.getCachedBitmap(cacheDir, key, screenWidth, screenWidth);
        if (result != null) {
            Timber.d("createImageForWallpaper() Found in cache.");
            return result;
        }
        Timber.d("createImageForWallpaper() Not found in cache.");

        if (imageExcerpt != null) {
            int width = imageExcerpt.getWidth();
            int height = imageExcerpt.getHeight();
            Timber.d("createImageForWallpaper() imageExcerpt %d x %d", width, height);

            // align text to center
            int bgCX = (imageBg.getWidth() - width) / 2;
            // For a 2340 px background and an 800 px excerpt, the automatic position is (2340 -
            // 800) * 2 / 5 = 616.
            int bgCY = topMargin == -1 ? (imageBg.getHeight() - height) * 2 / 5 : topMargin;
            Timber.d("createImageForWallpaper() topMargin %d", bgCY);
            ImageUtils.mergeBitmaps(imageBg, imageExcerpt, bgCX, bgCY);
        }

        if (rotate) {
            // Rotate bm
            int deg = ImageUtils.getScreenRotationDegrees((Activity) context);
            Matrix matrix2 = new Matrix();
            matrix2.postRotate(deg);
            result = Bitmap.createBitmap(imageBg, 0, 0, imageBg.getWidth(), imageBg.getHeight(), matrix2, false);
            Timber.d("createImageForWallpaper() bm rotated %d x %d", result.getWidth(), result.getHeight());
        } else {
            result = imageBg;
        }

        if (cacheDir != null && result != null) {
            Timber.d("createImageForWallpaper() Save to cache.");
            // Wallpapers and backgrounds are saved as JPEG with the quality from settings, while
            // text images keep PNG so their transparency survives.
            int quality = AppSettings.getFallbackValue();
            ImageUtils.saveBitmapToCache(cacheDir, key, result, Bitmap.CompressFormat.JPEG, quality);
        }

        return result;
    }

    Bitmap createImageForBackground(boolean rotate) {
        Timber.d("createImageForBackground()");

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        Timber.d("createImageForBackground() screen size %d x %d", screenWidth, screenHeight);

        // Both the cache lookup and the decode are bounded by the longer screen side.
        int trademarkSize = screenWidth > screenHeight ? screenWidth : screenHeight;

        // If it was rendered earlier, return it back.
        String key = getCacheKeyForBackground() + "-" + rotate;
        Bitmap result2 = ImageUtils.getCachedBitmap(cacheDir, key, trademarkSize, trademarkSize);
        if (result2 != null) {
            Timber.d("createImageForBackground() Found in cache.");
            return result2;
        }
        Timber.d("createImageForBackground() Not found in cache.");

        // The image is read from the season folder under a file name built from pack and image
        // with a jpg extension.
        String backFileName = DownloadModule.getFileName(packName, imageName, "jpg");
        String pf = SeasonImageLoader.getFolderPath(context) + backFileName;
        Timber.d("createImageForBackground() pf %s", pf);
        Bitmap bmOriginal = ImageUtils.decodeSampledBitmapFromPath(pf, trademarkSize, trademarkSize, Bitmap.Config.ARGB_8888);
        if (bmOriginal != null) {
            Timber.d("createImageForBackground() bmOriginal %d x %d", bmOriginal.getWidth(), bmOriginal.getHeight());

            // The image is scaled to cover the screen and then cropped at the center to exactly
            // the screen size.
            Bitmap bmFit = ImageUtils.scaleBitmapToFit(bmOriginal, screenWidth, screenHeight);

            if (bmFit != null) {
                Timber.d("createImageForBackground() bmFit %d x %d", bmFit.getWidth(), bmFit.getHeight());

                Bitmap bmGrab = ImageUtils.cropCenter(bmFit, screenWidth, screenHeight);

                if (bmGrab != null) {
                    Timber.d("createImageForBackground() bmGrab %d x %d", bmGrab.getWidth(), bmGrab.getHeight());

                    if (rotate) {
                        // Rotate bm
                        int deg = ImageUtils.getScreenRotationDegrees((Activity) context);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(deg);
                        result2 = Bitmap.createBitmap(bmGrab, 0, 0, bmGrab.getWidth(), bmGrab.getHeight(), matrix, false);

                        if (result2 != null) {
                            Timber.d("createImageForBackground() bm rotated %d x %d", result2.getWidth(), result2.getHeight());
                            // Intermediate bitmaps are recycled only once a result exists. When
                            // decoding, scaling or cropping returns null, the method returns null
                            // and nothing is cached.
                            bmOriginal.recycle();
                            bmFit.recycle();
                        }
                    } else {
                        result2 = bmGrab;
                        bmOriginal.recycle();
                        bmFit.recycle();
                    }
                }
            }
        }

        if (cacheDir != null && result2 != null) {
            Timber.d("createImageForBackground() Save to cache.");
            int quality = AppSettings.getFallbackValue();
            ImageUtils.saveBitmapToCache(cacheDir, key, result2, Bitmap.CompressFormat.JPEG, quality);
        }

        return result2;
    }

    /**
     * Always rotates by the current screen rotation before setting the bitmap, whatever rotation
     * the caller used to build it.
     */
    boolean setWallpaperToScreen(Bitmap bm) {
        Timber.d("setWallpaperToScreen() like bitmap");

        // Rotate bm
        int deg = ImageUtils.getScreenRotationDegrees((Activity) context);
        Matrix matrix2 = new Matrix();
        matrix2.postRotate(deg);
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix2, false);

        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

        int desiredWidth = ScreenUtils.getScreenWidth(context);
        int desiredHeight = ScreenUtils.getScreenHeight(context);
        Timber.d("setWallpaperToScreen() WallpaperManager desired %d x %d", desiredWidth, desiredHeight);
        // One offset step in each direction with the suggested screen size.
        wallpaperManager.setWallpaperOffsetSteps(1, 1);
        wallpaperManager.suggestDesiredDimensions(desiredWidth, desiredHeight);

        try {
            // From API 24 the bitmap goes to both the lock and home screens, with a null crop hint
            // meaning the whole bitmap. Older versions set only the home wallpaper.
            if (Build.VERSION.SDK_INT >= 24) {
                wallpaperManager.setBitmap(bm, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
            } else {
                wallpaperManager.setBitmap(bm);
            }
        } catch (Throwable t) {
            FinishActivity.openWithUnknownError2(context, packName, t);
            return false;
        }

        return true;
    }

    /**
     * Uses the text box size stored in settings rather than one derived from the screen.
     */
    Bitmap createExcerptImage(boolean rotate) {
        Timber.d("\ncreateImageForExcerpt(useScreenOrientation)");

        AppSettings appSettings = AppSettings.getInstance();

        int verticalMargin = appSettings.getVerticalMargin();
        int horizontalMargin = appSettings.getHorizontalMargin();
        return createImageForExcerpt(verticalMargin, horizontalMargin, rotate);
    }
}
