/*
 * The "set_bg" tab, with operation type 1. Its prepare task renders only the background, writes it
 * to backgroundPath as a JPEG, and shows it in image_bg. The operation task sets that background
 * as the screen wallpaper. It reports 1 on success and 3 when setWallpaperToScreen returns false
 * or throws.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public class SetBackgroundFragment extends PublishFragment {
    public static String getOperationKey() {
        return "set_bg";
    }

    public static int getOperationType() {
        return 1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_set_bg;
    }

    @Override
    protected int getDrawableRes() {
        return R.drawable.publish_set_bg_2;
    }

    @Override
    protected String getKey() {
        return SetBackgroundFragment.getOperationKey();
    }

    @Override
    protected PublishFragment.PublishTask createPrepareTask() {
        return new SetBackgroundPrepareTask(this);
    }

    @Override
    protected PublishFragment.PublishTask createOperationTask() {
        return new SetBackgroundOperationTask(this);
    }

    static class SetBackgroundPrepareTask extends PublishFragment.PublishTask {
        SetBackgroundPrepareTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("PrepareTask() doInBackground()");

            // Cleared first, so a rendering failure leaves showPrepared to report it.
            succeeded = false;

            int quality = AppSettings.getFallbackValue();

            try {
                fragment.background = config.createImageForBackground(false);
            } catch (Throwable ex) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, ex);
                return null;
            }

            // Unlike the other prepare tasks, no excerpt or wallpaper is rendered, so
            // fragment.wallpaper is not set here.
            ImageUtils.saveImageToGallery(
                    fragment.activity,
                    backgroundPath,
                    fragment.background,
                    Bitmap.CompressFormat.JPEG, quality
            );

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
            // If the fragment lost its view, the background is rendered but not shown.
            if (fab == null) {
                return;
            }

            ImageView imageBg = fab.findViewById(R.id.image_bg);
            imageBg.setImageBitmap(fragment.background);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("PrepareTask() onPreExecute()");

            lockResources();

            hideProgress();
        }
    }

    static class SetBackgroundOperationTask extends PublishFragment.PublishTask {
        SetBackgroundOperationTask(PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Timber.d("OperationTask() doInBackground()");

            // Reset first, so a thrown exception leaves the failure code in place.
            succeeded = false;
            try {
                // The plain background from preparation is applied, not a composed wallpaper.
                succeeded = config.setWallpaperToScreen(fragment.background);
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

            // Stores type 1 as the current tab.
            prepareOperationUi(true, getOperationType());
        }
    }
}
