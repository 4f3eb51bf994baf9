/*
 * Publish-screen entry for sharing the rendered badge image, built as two background tasks on
 * PublishFragment. PrepareShareTask renders the badge bitmap into fragment.preview, hands it to
 * ImageUtils as a PNG with badgePath, and shows it in the image_share view. ShareTask then
 * requires a file at badgePath and sends it to other apps with an ACTION_SEND intent. Both tasks
 * call lockResources in onPreExecute and unlockResources in onPostExecute, and they report the
 * outcome through succeeded.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import common.ui.activity.util.ActivityStarter;

import timber.log.Timber;

public class ShareOperation extends PublishFragment {

    public static String getOperationKey() {
        return "share";
    }

    /**
     * Type value that ShareTask passes to prepareOperationUi.
     */
    public static int getOperationType() {
        return 2;
    }

    @Override
    protected PublishTask createOperationTask() {
        return new ShareTask(this);
    }


    @Override
    protected PublishTask createPrepareTask() {
        return new PrepareShareTask(this);

    }

    @Override
    protected int getDrawableRes() {

        return R.drawable.publish_share_1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_menu_share;
    }

    @Override
    protected String getKey() {
        return getOperationKey();
    }

    static class PrepareShareTask extends PublishTask {

        PrepareShareTask(final PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("PrepareTask() onPreExecute()");

            lockResources();
            hideProgress();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            Timber.d("PrepareTask() doInBackground()");
            // succeeded stays false on every early return, including a render failure that opens
            // FinishActivity.
            succeeded = false;

            try {
                this.fragment.preview = config.createBlotBlurBadge();
            } catch (final Throwable e) {
                FinishActivity.openWithUnknownError2(this.fragment.activity, uid, e);
                return null;
            }

            // The PNG is written at quality 100 with badgePath, the path that ShareTask later
            // checks for.
            ImageUtils.saveImageToGallery(
                    this.fragment.activity, badgePath,
                    this.fragment.preview, Bitmap.CompressFormat.PNG, 100);

            succeeded = true;
            return null;
        }

        @Override
        protected void onPostExecute(final Void var) {
            unlockResources();

            // The fragment's view may already be gone, so the bitmap is set only while a root view
            // still exists.
            if (showPrepared()) {
                final View rootView = fragment.getView();
                if (rootView != null) {
                    final ImageView imageView = rootView.findViewById(R.id.image_share);
                    imageView.setImageBitmap(fragment.preview);
                }
            }
        }
    }


    static class ShareTask extends PublishTask {

        ShareTask(final PublishFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            Timber.d("OperationTask() onPreExecute()");

            lockResources();
            prepareOperationUi(false, ShareOperation.getOperationType());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            Timber.d("OperationTask() doInBackground()");
            succeeded = false;

            File file = new File(badgePath);

            // Without the prepared file there is nothing to send, so the error screen opens
            // instead.
            if (!file.exists()) {
                FinishActivity.openWithUnknownError2(fragment.activity, uid, new Resources.NotFoundException("OperationTask() doInBackground() Can't found the file " + file));
                return null;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            // The receiving app opens as a separate document task, and the image goes as a file
            // URI in EXTRA_STREAM with a wildcard image type.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.setType("image/*");
            Uri fileUri = Uri.fromFile(file);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            fragment.startActivity(share);

            ActivityStarter.afterStart(fragment.activity);

            succeeded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Timber.d("OperationTask() onPostExecute()");
            unlockResources();
        }

    }

}
