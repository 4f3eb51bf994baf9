/*
 * Base for the publishing tabs. onCreateView reads uid, season, excerpt and an optional top margin
 * from the fragment arguments, builds a WallpaperRenderer from them, and inflates the layout named
 * "publish_" plus the subclass key. onStart then runs the subclass's prepare task. When
 * preparation succeeds, tapping the prepared view or the title runs the operation task. Prepare
 * tasks fill the fragment's background and wallpaper bitmaps and operation tasks read them. Each
 * task ends by opening FinishActivity with a result code. setActivity must be called before
 * onCreateView, because the argument checks and the renderer both use the activity.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tompee.funtablayout.FunTabLayout;

import common.ui.activity.util.ActivityStarter;

import java.util.concurrent.Semaphore;

import timber.log.Timber;

public abstract class PublishFragment extends Fragment {
    /**
     * Set only through setActivity. Every error path, path lookup and UI call in this class and
     * its tasks goes through it.
     */
    protected PublishActivity activity;
    /**
     * Built in onCreateView. Each PublishTask copies this reference in its constructor, so a task
     * made before onCreateView completes would hold null.
     */
    protected WallpaperRenderer config;
    protected Bitmap background;
    protected Bitmap wallpaper;
    protected Bitmap preview;

    @Override
    public void onStart() {
        super.onStart();

        Timber.d("onStart()");

        // Runs on every onStart, so returning to the fragment starts a new preparation and renders
        // the images again.
        runPrepare();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView()");

        // Inflated first so every error branch below still has a view to return after it has
        // opened the error screen.
        View fallback = inflater.inflate(R.layout.publish_save_to_gallery, container, false);

        Bundle args = getArguments();
        if (args == null) {
            // The uid is not read yet at this point, so the error is reported with an empty uid.
            // The same holds for the next check.
            FinishActivity.openWithUnknownError2(
                    activity,
                    "",
                    new IllegalArgumentException("Not found the arguments for this fragment.")
            );

            return fallback;
        }

        String uid = args.getString("uid");
        if (uid == null) {
            FinishActivity.openWithUnknownError2(
                    activity,
                    "",
                    new IllegalArgumentException("Not found the argument `uid` for this fragment.")
            );

            return fallback;
        }

        String season = args.getString("season");
        if (season == null) {
            FinishActivity.openWithUnknownError2(
                    activity,
                    uid,
                    new IllegalArgumentException("Not found the argument `season` for this fragment.")
            );

            return fallback;
        }

        String excerpt = args.getString("excerpt");
        if (excerpt == null) {
            FinishActivity.openWithUnknownError2(
                    activity,
                    uid,
                    new IllegalArgumentException("Not found the argument `excerpt` for this fragment.")
            );

            return fallback;
        }

        // The margin is optional and falls back to 0 when the argument is absent.
        int margin = args.getInt("excerpt_margin_top", 0);

        ExcerptNote excerptConfig = new ExcerptNote(excerpt);
        config = new WallpaperRenderer(activity, excerptConfig, false, uid, season, margin);

        String layoutName = getLayoutName();
        View view = null;

        Timber.d("onCreateView() layout %s", layoutName);

        int id = ImageUtils.getResourceId(activity, "layout", layoutName);
        // An id of 0 is taken to mean that no layout with this name exists. For example, key
        // "set_bg" looks up "publish_set_bg".
        if (id == 0) {
            FinishActivity.openWithUnknownError2(
                    activity,
                    uid,
                    new IllegalArgumentException("Undefined a fragment.")
            );

            return fallback;
        }

        // Settings are initialised only after every argument and the layout have been checked, so
        // any failure above leaves them untouched.
        AppSettings settings = AppSettings.getInstance();
        settings.init(activity, uid, season);

        view = inflater.inflate(id, container, false);

        return view;
    }

    public void setActivity(PublishActivity activity) {
        this.activity = activity;
    }


    protected abstract String getKey();

    protected abstract int getTitleRes();

    protected abstract int getDrawableRes();


    /**
     * For the key "save_to_gallery" this gives "publish_save_to_gallery", which is the same layout
     * used as the fallback.
     */
    protected String getLayoutName() {
        return "publish_" + getKey();
    }

    protected abstract PublishTask createPrepareTask();

    protected abstract PublishTask createOperationTask();

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once.
     */
    protected void runPrepare() {
        createPrepareTask().execute();
    }

    protected void runOperation() {
        createOperationTask().execute();
    }

    /**
     * Shared lifecycle for prepare and operation tasks. onPreExecute acquires resourceLock,
     * doInBackground sets succeeded, and onPostExecute releases the lock and then updates the UI.
     */
    static abstract class PublishTask extends AsyncTask<Void, Void, Void> {
        protected PublishFragment fragment;
        protected WallpaperRenderer config;
        protected String uid;
        protected String backgroundPath;
        protected String wallpaperPath;
        protected String badgePath;
        protected View progressView;
        protected View preparedView;
        protected View errorView;
        protected View titleView;
        protected boolean succeeded = false;
        /**
         * A fair, single-permit semaphore owned by this task instance. It is acquired in
         * onPreExecute and released in onPostExecute.
         */
        protected final Semaphore resourceLock = new Semaphore(1, true);

        protected PublishTask(PublishFragment fragment) {
            this.fragment = fragment;
            config = fragment.config;
            uid = config.getPackName();

            // The folder path ends with a separator, so the file names are appended directly to
            // it.
            String folder = SeasonImageLoader.getFolderPath(fragment.activity);
            backgroundPath = folder + "background.jpg";
            wallpaperPath = folder + "wallpaper.jpg";
            badgePath = folder + "badge.png";

            View fab = fragment.getView();
            // If the fragment has no view yet, every view field stays null.
            if (fab == null) {
                Timber.w("Task() onPreExecute() Not found a view for this fragment.");
                return;
            }

            progressView = fab.findViewById(R.id.state_progress);
            preparedView = fab.findViewById(R.id.state_prepared);
            fab.findViewById(R.id.state_operation_ok);
            errorView = fab.findViewById(R.id.state_operation_error);
            titleView = fab.findViewById(R.id.title);
        }

        /**
         * Passes the uid, the renderer's image name as "season" and the result code as "error". It
         * then fades out the whole publish screen and leaves it invisible.
         */
        private void openResultActivity(int result) {
            Intent intent = new Intent(fragment.activity, FinishActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("season", config.getImageName());
            intent.putExtra("error", result);

            fragment.activity.startActivity(intent);
            ActivityStarter.afterStart(fragment.activity);

            View root = fragment.activity.findViewById(R.id.publish_activity);
            ImageUtils.hideView(fragment.activity, root, () -> root.setVisibility(View.INVISIBLE));
        }

        /**
         * With animation, it removes the click listeners so a second tap cannot start another
         * operation, and fades the tabs, the prepared view and the title out of view. In every
         * case it stores operationType as the current item.
         */
        protected void prepareOperationUi(boolean withAnimation, int operationType) {
            if (withAnimation) {
                preparedView.setOnClickListener(null);
                titleView.setOnClickListener(null);

                FunTabLayout tabLayout = fragment.activity.findViewById(R.id.tab_layout);
                tabLayout.setVisibility(View.INVISIBLE);

                ImageUtils.hideView(fragment.activity, preparedView, () -> {
                    preparedView.setVisibility(View.GONE);
                });
                ImageUtils.hideView(fragment.activity, titleView, () -> {
                    titleView.setVisibility(View.GONE);
                });
            }

            AppSettings settings = AppSettings.getInstance();
            settings.saveCurrentItem(operationType);

            Timber.d(
                    "Task.runForOperationInPreExecute() memorize a current tab to %d",
                    operationType
            );
        }

        /**
         * Result 1 opens the result screen at once. Any other code first animates the error view
         * in, then opens the screen from that animation's callback.
         */
        protected void finishOperation(int result) {
            AppSettings.getInstance().prepareCache();

            if (result == 1) {
                openResultActivity(result);
            } else {
                ImageUtils.showAnimated(fragment.activity, errorView, () -> {
                    openResultActivity(result);
                });
            }
        }

        /**
         * If interrupted, it only logs the exception and returns without holding the permit.
         */
        protected void lockResources() {
            try {
                resourceLock.acquire();
            } catch (InterruptedException ex) {
                Timber.e(ex, "lockResources()");
            }
        }

        /**
         * The swap from progress to prepared view is queued before the success check, so it
         * happens even on failure. On failure it opens the error screen and returns false. On
         * success it makes both the prepared view and the title start the operation.
         */
        protected boolean showPrepared() {
            ImageUtils.hideView(fragment.activity, progressView, () -> {
                progressView.setVisibility(View.GONE);

                ImageUtils.showAnimated(fragment.activity, preparedView, null);
            });

            if (!this.succeeded) {
                FinishActivity.openWithUnknownError2(
                        fragment.activity,
                        config.getPackName(),
                        new IllegalThreadStateException("Something wrong by publishing.")
                );
                return false;
            }

            View fab = fragment.getView();
            if (fab != null) {
                preparedView.setOnClickListener(v -> fragment.runOperation());
                titleView.setOnClickListener(v -> fragment.runOperation());
            }

            return true;
        }

        protected void hideProgress() {
            // Animates the progress view into view while the prepare task runs.
            ImageUtils.showAnimated(fragment.activity, progressView, null);
        }

        protected void unlockResources() {
            resourceLock.release();
        }
    }
}
