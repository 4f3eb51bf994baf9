/*
 * A DownloadModule for one uid. For each name in the seasons string array it registers a jpg
 * source and an mp3 source, and files are stored under the app's storage folder. load starts a
 * ModuleDownloadTask. That task finds the list row showing this uid, shows a loader in it, tries
 * each source's URL variants in order, and saves the first stream that opens. Progress appears in
 * the row as a percentage. On finish the row switches to its done or error state and the matching
 * callback runs. The context must be a ListActivity, since the task casts it to reach the list and
 * the row.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import core.app.asset.download.DownloadModule;
import core.app.asset.storage.StorageFolder;

import com.varunest.loader.TheGlowingLoader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import timber.log.Timber;

public class SeasonImageLoader extends DownloadModule {
    /**
     * Used by getPath and getSize. load only compares its own argument with this one.
     */
    private Context context;

    SeasonImageLoader(Context context, String uid) {
        super(uid);

        this.context = context;

        for (String item : context.getResources().getStringArray(R.array.seasons)) {
            add(context, item, "jpg");
            add(context, item, "mp3");
        }
    }

    /**
     * Returns the folder path with a trailing separator so callers can append file names. If the
     * folder cannot be opened it shows the error screen and returns null.
     */
    static String getFolderPath(Context context) {
        String folder = context.getString(R.string.folder);
        StorageFolder path;
        try {
            path = new StorageFolder(folder, context);
        } catch (IllegalAccessException ex) {
            FinishActivity.openWithUnknownError2(context, "", ex);
            return null;
        }
        Timber.d("getPath() %s", path.getPath());
        return path.getPath() + File.separator;
    }

    @Override
    public void load(Context context, ImageUtils.Callback onAfterEvent, ImageUtils.Callback onFailureEvent) {
        Timber.d("load() %s", getUid());

        // A different context is only logged. The task is still given the argument, not the stored
        // context.
        if (context != this.context) {
            Timber.w("Mismatch context.");
        }

        new ModuleDownloadTask(this, context, onAfterEvent, onFailureEvent).execute();
    }

    @Override
    public String getPath() {
        return getFolderPath(context);
    }

    @Override
    public int getSize() {
        // For a uid of "a1" this looks up the integer resource "size_a1".
        String name = "size_" + getUid();
        int res = ImageUtils.getResourceIdOrThrow(context, "integer", name);
        return context.getResources().getInteger(res);
    }

    private static class ModuleDownloadTask extends AsyncTask<Void, Integer, Void> {
        private Context context;
        private View rowView;
        private SeasonImageLoader module;
        private TheGlowingLoader loader;
        private boolean succeeded;
        private int progress;
        private int maxProgress;
        private ImageUtils.Callback onSuccess;
        private ImageUtils.Callback onFailure;

        ModuleDownloadTask(SeasonImageLoader module, Context context, ImageUtils.Callback onSuccess,
                ImageUtils.Callback onFailure) {
            this.module = module;
            this.context = context;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        /**
         * Scans only the rows the ListView currently has as children and compares each row's
         * list_row_uid text with this module's uid. If none matches it opens the error screen and
         * returns null.
         */
        private View findRowView() {
            ListView listView = ((ListActivity) context).findViewById(R.id.list);
            String uid = module.getUid();
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                TextView uuid = view.findViewById(R.id.list_row_uid);
                String text = (String) uuid.getText();

                Timber.d("getViewItem() look at child uid %s", text);

                if (text.equals(uid)) {
                    return view;
                }
            }

            FinishActivity.openWithUnknownError2(
                    context,
                    uid,
                    new IllegalArgumentException("getIViewItem() Not found a view by UID '" + uid + "'")
            );

            return null;
        }

        /**
         * Builds a new client for each URL. An IOException from the call is logged and rethrown. A
         * response without success gives null, and so does a missing body. On success the caller
         * gets the open body stream.
         */
        private InputStream openStream(String srcUrl) throws IOException {
            Timber.d("%s DownloadModuleTask() load() url %s", module.getUid(), srcUrl);

            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(srcUrl);
            Request request = builder.build();

            Response response;
            try {
                response = client.newCall(request).execute();
            } catch (IOException ex) {
                Timber.e(ex, "load() client.newCall(request).execute()");
                throw ex;
            }

            // An error answer is closed, so its connection goes back to the pool.
            if (response != null && !response.isSuccessful())
                response.close();
            if (response == null || !response.isSuccessful())
                return null;

            try {
                return response.body() != null ? response.body().byteStream() : null;
            } catch (Exception ex) {
                Timber.e(ex, "load() response.body().byteStream()");
                throw ex;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String function = module.getUid() + " DownloadModuleTask() doInBackground()";
            Timber.d(function);

            // Each entry maps a destination file, the key, to its URL variants, the value.
            for (Map.Entry<String, String[]> entry : module.getSources().entrySet()) {
                String[] variants = entry.getValue();

                InputStream input = null;

                // The first source that opens wins.
                for (String srcUrl : variants) {
                    try {
                        input = openStream(srcUrl);
                    } catch (Exception ex) {
                        Timber.e(ex, function);
                    }

                    if (input != null)
                        break;

                    Timber.e("%s Can't load a source by URL '%s'", function, srcUrl);
                }

                // Advances progress by the number of variants for this source, whether the first
                // one opened or none did.
                publishProgress(variants.length);

                // One source with no working variant fails the whole download, and the remaining
                // sources are skipped.
                if (input == null) {
                    succeeded = false;

                    return null;
                }

                String dst = entry.getKey();
                try {
                    module.saveFile(input, dst);
                } catch (IOException ex) {
                    Timber.e(ex, function);

                    succeeded = false;

                    return null;
                }

                // Each saved file adds one more step. This matches maxProgress, which is the
                // source count plus the file count.
                publishProgress(1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Timber.d("%s DownloadModuleTask() onPostExecute()", module.getUid());

            module.setLoading(false);

            // onPostExecute does not run for a task cancelled in onPreExecute, so rowView and
            // loader are always set here.
            loader.setVisibility(View.GONE);

            ListActivity activity = (ListActivity) context;
            Resources res = context.getResources();

            if (succeeded) {
                String msg = res.getString(R.string.msg_ok_download_background_images);

                activity.doCorrectDownloadingState(rowView, msg);

                // Both callbacks are optional and run after the row state is updated.
                if (onSuccess != null)
                    onSuccess.run();
            } else {
                String msg = res.getString(R.string.msg_error_download_background_images);

                activity.doErrorDownloadingState(rowView, msg);

                if (onFailure != null)
                    onFailure.run();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress accumulates across calls and is reset only in onPreExecute.
            progress += values[0];

            // Percent rounded down to a multiple of 4.
            float percent = (int) ((float) (progress + 1) / maxProgress * 100f / 4) * 4;
            // The +1 can push the value past 100. For example, progress 4 and maxProgress 10 gives
            // 5/10*100/4 = 12.5, cast to 12, times 4 = 48. Progress 3 gives exactly 40.
            if (percent > 100)
                percent = 100;

            Timber.d(
                    "%s DownloadModuleTask() onProgressUpdate() %d / %d is %f",
                    module.getUid(),
                    progress,
                    maxProgress,
                    percent
            );

            TextView note = rowView.findViewById(R.id.list_row_loader_note);
            // Rows without a note view get no text update.
            if (note != null) {
                String text = context.getResources().getString(R.string.msg_downloading_background_images);
                note.setText(text + " " + (int) percent + "%");
            }
        }

        @Override
        protected void onPreExecute() {
            Timber.d("%s DownloadModuleTask() onPreExecute()", module.getUid());

            rowView = findRowView();
            // Without its row there is nothing to show the download in: the task stops here.
            if (rowView == null) {
                cancel(false);
                return;
            }

            loader = rowView.findViewById(R.id.list_row_loader_bar);
            ImageUtils.showAnimated(context, loader, null);

            // This sum is the divisor in onProgressUpdate.
            maxProgress = module.getSourceCount() + module.getFileCount();
            progress = 0;
            // Starts as true. doInBackground only ever clears it.
            succeeded = true;

            // Marks the module as loading until onPostExecute clears the flag.
            module.setLoading(true);
        }
    }
}
