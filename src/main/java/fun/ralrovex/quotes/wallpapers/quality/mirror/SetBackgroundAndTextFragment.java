/*
 * The "set_bg_and_text" tab, with operation type 0. Its prepare task renders the background and
 * the excerpt, composes the wallpaper from them, writes only the wallpaper to wallpaperPath as a
 * JPEG, and shows it in image_wp. The operation task sets that composed wallpaper as the screen
 * wallpaper. It reports result 1 on success and 3 when setWallpaperToScreen returns false or
 * throws.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public class SetBackgroundAndTextFragment extends PublishFragment {
    public static String getOperationKey() {
        return "set_bg_and_text";
    }

    public static int getOperationType() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_set_bg_and_text;
    }

    @Override
    protected int getDrawableRes() {
        return R.drawable.publish_set_bg_and_text_2;
    }

    @Override
    protected String getKey() {
        return SetBackgroundAndTextFragment.getOperationKey();
    }

    @Override
    protected PublishFragment.PublishTask createPrepareTask() {
        return new SetBackgroundAndTextPrepareTask(this);
    }

    @Override
    protected PublishFragment.PublishTask createOperationTask() {
        return new SetBackgroundAndTextOperationTask(this);
    }

    static class SetBackgroundAndTextPrepareTask extends PublishFragment.PublishTask {
        SetBackgroundAndTextPrepareTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("PrepareTask() doInBackground()");

            // Cleared first, so any early return below leaves the failure for showPrepared to
            // report.
            succeeded = false;

            int quality = AppSettings.getFallbackValue();

            try {
                fragment.background = config.createImageForBackground(false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            Bitmap excerpt = null;
            try {
                excerpt = config.createExcerptImage(false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            try {
                // fragment.background itself is passed, not a copy, since this tab never displays
                // the background.
                fragment.wallpaper = config.createImageForWallpaper(fragment.background, excerpt, false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            // Only the composed wallpaper is written. The background file is not touched by this
            // tab.
            ImageUtils.saveImageToGallery(
                    fragment.activity,
                    wallpaperPath,
                    fragment.wallpaper,
                    Bitmap.CompressFormat.JPEG, quality
            );

            // The excerpt is only needed for composing, so it is released after the wallpaper has
            // been saved.
            if (excerpt != null) {
                excerpt.recycle();
            }

            succeeded = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The lock is released before any UI work, which may return early.
            unlockResources();

            boolean success = showPrepared();
            if (!success) {
                return;
            }

            View fab = fragment.getView();
            // If the fragment lost its view, the wallpaper is rendered but not shown.
            if (fab == null) {
                return;
            }

            ImageView image = fab.findViewById(R.id.image_wp);
            image.setImageBitmap(fragment.wallpaper);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("PrepareTask() onPreExecute()");

            lockResources();

            hideProgress();
        }
    }

    static class SetBackgroundAndTextOperationTask extends PublishFragment.PublishTask {
        SetBackgroundAndTextOperationTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("OperationTask() doInBackground()");

            // Reset first, so a thrown exception leaves the failure code in place.
            succeeded = false;
            try {
                succeeded = config.setWallpaperToScreen(fragment.wallpaper);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Timber.d("OperationTask() onPostExecute()");

            unlockResources();

            // Result 3 covers both a false return and an exception.
            finishOperation(succeeded ? 1 : 3);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("OperationTask() onPreExecute()");

            lockResources();

            // Stores type 0 as the current tab.
            prepareOperationUi(true, getOperationType());
        }
    }
}
