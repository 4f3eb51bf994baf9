/*
 * The "save_to_gallery" tab, with operation type 3. Its prepare task renders the background and
 * writes it to backgroundPath as a JPEG. It then composes the wallpaper from a copy of the
 * background plus the excerpt image, writes that to wallpaperPath, and shows both images. All file
 * writing happens during preparation. The operation task does no background work and always
 * reports success, so a tap leads straight to FinishActivity with result 1.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public class SaveToGalleryFragment extends PublishFragment {
    public static String getOperationKey() {
        return "save_to_gallery";
    }

    public static int getOperationType() {
        return 3;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_save_to_gallery;
    }

    @Override
    protected int getDrawableRes() {
        return R.drawable.publish_save_to_gallery_2;
    }

    @Override
    protected String getKey() {
        return SaveToGalleryFragment.getOperationKey();
    }

    @Override
    protected PublishFragment.PublishTask createPrepareTask() {
        return new SaveToGalleryPrepareTask(this);
    }

    @Override
    protected PublishFragment.PublishTask createOperationTask() {
        return new SaveToGalleryOperationTask(this);
    }

    static class SaveToGalleryPrepareTask extends PublishFragment.PublishTask {
        SaveToGalleryPrepareTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("PrepareTask() doInBackground()");

            // Cleared first, so every early return below leaves the failure for showPrepared to
            // report.
            succeeded = false;

            // The same quality value is used for both JPEG writes.
            int quality = AppSettings.getFallbackValue();

            try {
                fragment.background = config.createImageForBackground(false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                // succeeded stays false, so onPostExecute also stops at showPrepared.
                return null;
            }

            ImageUtils.saveImageToGallery(
                    fragment.activity,
                    backgroundPath,
                    fragment.background,
                    Bitmap.CompressFormat.JPEG, quality
            );

            Bitmap excerpt = null;

            try {
                excerpt = config.createExcerptImage(false);

                // A mutable copy is passed, so whatever createImageForWallpaper does to its first
                // bitmap does not reach fragment.background, which image_bg displays.
                Bitmap background = fragment.background.copy(
                        fragment.background.getConfig(),
                        true
                );
                fragment.wallpaper = config.createImageForWallpaper(background, excerpt, false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            ImageUtils.saveImageToGallery(
                    fragment.activity,
                    wallpaperPath,
                    fragment.wallpaper,
                    Bitmap.CompressFormat.JPEG, quality
            );

            // The excerpt bitmap is only needed for composing, so it is released once the
            // wallpaper has been saved.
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
            // The fragment can lose its view while the task runs. In that case the images are
            // rendered but not shown.
            if (fab == null) {
                return;
            }

            ImageView imageBg = fab.findViewById(R.id.image_bg);
            imageBg.setImageBitmap(fragment.background);

            ImageView imageWp = fab.findViewById(R.id.image_wp);
            imageWp.setImageBitmap(fragment.wallpaper);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("PrepareTask() onPreExecute()");

            lockResources();

            hideProgress();
        }
    }

    static class SaveToGalleryOperationTask extends PublishFragment.PublishTask {
        SaveToGalleryOperationTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("OperationTask() doInBackground()");

            // Nothing is done here, so the result is always a success.
            succeeded = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Timber.d("OperationTask() onPostExecute()");

            unlockResources();

            // The only codes used here are 1 and 0, and with succeeded always true the code is 1.
            finishOperation(succeeded ? 1 : 0);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("OperationTask() onPreExecute()");

            lockResources();

            // Stores type 3 as the current tab.
            prepareOperationUi(true, getOperationType());
        }
    }
}
