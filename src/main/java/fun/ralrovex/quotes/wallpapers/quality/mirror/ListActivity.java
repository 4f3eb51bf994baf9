/*
 * Lists the image modules allowed by the build flavor and moves each row through its visual
 * states: unloaded, downloading, downloaded, error and unload confirmation. ModuleListAdapter
 * builds the rows and calls the public do*State methods. Each of these first hides every state
 * view in the row and then reveals one, and the downloading state passes the row's uid to the
 * shared DownloadModuleList. A row is matched to its module by the uid the adapter writes into a
 * hidden TextView. For a single-module flavor, onCreate either opens that module's excerpt at once
 * or starts its download after a delay.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.varunest.loader.TheGlowingLoader;

import common.ui.activity.util.ActivityStarter;
import core.app.asset.download.DownloadModule;
import core.app.asset.download.DownloadModuleList;

import java.util.ArrayList;

import timber.log.Timber;

public class ListActivity extends BaseActivity {

  /**
   * Filled in create() with the same uid filter as the adapter's catalog list, so every row's uid
   * has a matching module here.
   */
  private DownloadModuleList modules;

  /**
   * Reads back the uid that ModuleListAdapter.getView wrote into the row. Every state method uses
   * it to find the module.
   */
  private String getUid(View rowView) {
    TextView tv = rowView.findViewById(R.id.list_row_uid);
    return (String) tv.getText();
  }

  /**
   * Called first by every state method. Each state then reveals exactly one view, and the cleared
   * texts keep an old message from showing up again.
   */
  private void hideAllStates(View rowView) {
    Timber.d("hideAllStates() %s", getUid(rowView));

    rowView.findViewById(R.id.list_row_download).setVisibility(View.GONE);
    rowView.findViewById(R.id.list_row_loader_note).setVisibility(View.GONE);
    rowView.findViewById(R.id.list_row_loader_bar).setVisibility(View.GONE);

    TextView tv = rowView.findViewById(R.id.list_row_correct_downloading);
    tv.setText("");
    tv.setVisibility(View.GONE);

    tv = rowView.findViewById(R.id.list_row_error_downloading);
    tv.setText("");
    tv.setVisibility(View.GONE);

    tv = rowView.findViewById(R.id.list_row_correct_unloading);
    tv.setText("");
    tv.setVisibility(View.GONE);

    rowView.findViewById(R.id.list_row_unload).setVisibility(View.GONE);
  }

  /**
   * Used only for single-module flavors. It fails unless modules.size() reports exactly one module.
   * If m.isLoaded() is true, the excerpt opens at once. Otherwise the first row starts downloading, with
   * a callback that opens the excerpt.
   */
  private void autoLoadAndOpen(int delayMs) {
    Timber.d("autoLoadAndOpen()");

    int modulesSize = modules.size();
    if (modulesSize != 1) {
      FinishActivity.openWithUnknownError2(this, "",
          new Resources.NotFoundException("Must be 1 module. Found " + modulesSize + "."));
      return;
    }

    final DownloadModule m = modules.getFirst();
    if (m == null) {
      FinishActivity.openWithUnknownError2(this, "",
          new Resources.NotFoundException("Not found a first module."));
      return;
    }

    final String uid = m.getUid();

    final OpenExcerptCallback openExcerptCallback = new OpenExcerptCallback(uid);

    // A module that is already downloaded skips the list and the delay entirely.
    if (m.isLoaded()) {
      openExcerptCallback.run();
      return;
    }

    // The row is read from the ListView's attached children, so the delay gives the list time to
    // lay out its single row before getChildCount and getChildAt(0) are checked.
    new Handler().postDelayed(() -> {
      ListView lv = findViewById(R.id.list);
      if (lv == null) {
        FinishActivity.openWithUnknownError2(ListActivity.this, "",
            new Resources.NotFoundException("Not found ListView with ID 'list'."));
        return;
      }

      final int lvChildCount = lv.getChildCount();
      // For example, one module but zero attached rows, because layout has not finished, ends on
      // the error screen instead of downloading.
      if (modulesSize != lvChildCount) {
        FinishActivity.openWithUnknownError2(ListActivity.this, "",
            new IllegalArgumentException("Mismatch modules for loader and view. Found " + modulesSize
                + " modules and " + lvChildCount + " items."));
        return;
      }

      final View row = lv.getChildAt(0);
      if (row == null) {
        FinishActivity.openWithUnknownError2(ListActivity.this, "", new Resources.NotFoundException("Not found item in the ListView."));
        return;
      }

      // Only a success callback is given, and it opens the excerpt once loading reports success.
      doDownloadingState(row, openExcerptCallback, null);
    }, delayMs);
  }

  /**
   * Rebuilds the module list, the layout and the adapter from scratch. It runs from onCreate and
   * again on every configuration change, and each rebuilt row takes its state from isLoaded alone.
   */
  private void create() {
    Timber.d("create()");

    final String flavorModule = getString(R.string.flavor_module);
    Timber.d("onCreate() flavorModule %s", flavorModule);

    // Flavor "allFree" keeps every uid in R.array.uids. Any other value keeps only the uid equal
    // to it, so a value that matches no uid leaves both lists empty.
    final boolean allFree = flavorModule.equals("allFree");

    final Resources resources = getResources();

    modules = new DownloadModuleList(this);

    final String[] allUids = resources.getStringArray(R.array.uids);

    for (String uid : allUids) {
      if (allFree || (! allFree && uid.equals(flavorModule))) {
        final SeasonImageLoader l = new SeasonImageLoader(this, uid);
        modules.add(l);
      }
    }

    setContentView(R.layout.list_activity);

    final ListView lv = findViewById(R.id.list);

    // This uses the same filter as the loop above, so the catalogs and modules hold the same uids
    // in the same order.
    ArrayList<ExcerptCatalog> excerpts = new ArrayList<>();

    for (String uid : allUids) {
      if (allFree || (! allFree && uid.equals(flavorModule))) {
        ExcerptCatalog e = new ExcerptCatalog(this, uid);
        excerpts.add(e);
      }
    }

    lv.setAdapter(new ModuleListAdapter(this, excerpts, modules));
  }

  /**
   * Both callbacks may be null, as the adapter passes them. The note and loader are shown before
   * modules.load starts.
   */
  public void doDownloadingState(View rowView, ImageUtils.Callback correctCallback, ImageUtils.Callback errorCallback) {
    final String uid = getUid(rowView);
    Timber.d("doDownloadingState() %s", uid);

    hideAllStates(rowView);

    final TextView note = rowView.findViewById(R.id.list_row_loader_note);
    ImageUtils.showAnimated(this, note, null);

    final TheGlowingLoader loader = rowView.findViewById(R.id.list_row_loader_bar);
    ImageUtils.showAnimated(this, loader, null);

    modules.load(uid, correctCallback, errorCallback);
  }

  public void doCorrectDownloadingState(View rowView, String infoMessage) {
    Timber.d("doCorrectDownloadingState() %s", getUid(rowView));
    hideAllStates(rowView);
    TextView tv = rowView.findViewById(R.id.list_row_correct_downloading);
    tv.setText(infoMessage);
    ImageUtils.showAnimated(this, tv, null);
  }

  public void doCorrectUnloadingState(View rowView, String infoMessage) {
    Timber.d("doCorrectUnloadingState() %s", getUid(rowView));

    hideAllStates(rowView);
    TextView tv = rowView.findViewById(R.id.list_row_correct_unloading);
    tv.setText(infoMessage);
    ImageUtils.showAnimated(this, tv, null);
  }

  public void doErrorDownloadingState(View rowView, String messageError) {
    Timber.d("doErrorDownloadingState() %s", getUid(rowView));

    hideAllStates(rowView);
    TextView tv = rowView.findViewById(R.id.list_row_error_downloading);
    tv.setText(messageError);
    ImageUtils.showAnimated(this, tv, null);
  }

  public void doDownloadedState(View rowView) {
    Timber.d("doDownloadedState() %s", getUid(rowView));

    hideAllStates(rowView);
    final Button btn = rowView.findViewById(R.id.list_row_unload);
    // The button shows the module's size, and tapping it leads to the adapter's unload
    // confirmation.
    btn.setText(getResources().getString(R.string.btn_unload_n_mb, modules.get(getUid(rowView)).getSize()));
    ImageUtils.showAnimated(this, btn, null);
  }

  public void doUnloadedState(View rowView) {
    final String uid = getUid(rowView);

    Timber.d("doUnloadedState() %s", uid);

    hideAllStates(rowView);

    final Button btn = rowView.findViewById(R.id.list_row_download);
    // The size argument comes from modules.get(uid).getSize(), which is the same value used in the unload
    // confirmation and message.
    btn.setText(getResources().getString(R.string.btn_download_n_mb, modules.get(uid).getSize()));
    ImageUtils.showAnimated(this, btn, null);
  }

  public void doUnloadingState(View rowView) {
    final String uid = getUid(rowView);

    Timber.d("doUnloadingState() %s", uid);

    hideAllStates(rowView);
    // module.delete() runs before the confirmation text is built. The row then shows the unloading
    // message.
    final DownloadModule module = modules.get(uid);
    module.delete();

    // The size is read after deletion and is the same value the confirmation dialog showed.
    final String mb = getResources().getString(R.string.msg_ok_unload_background_images, module.getSize());

    doCorrectUnloadingState(rowView, mb);
  }

  /**
   * Opens ExcerptActivity with the uid only. Unlike the adapter's openExcerpt, it adds no "season"
   * extra.
   */
  private class OpenExcerptCallback implements ImageUtils.Callback {

    private String uid;

    OpenExcerptCallback(String uid) {
      this.uid = uid;
    }

    /**
     * After starting the activity, ActivityStarter.afterStart runs with this activity, as it does
     * in the adapter.
     */
    @Override
    public void run() {
      final Intent i = new Intent(ListActivity.this, ExcerptActivity.class);
      i.putExtra("uid", uid);
      startActivity(i);

      ActivityStarter.afterStart(ListActivity.this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs before the task-root check, so the cache directory is resolved even when the
    // activity stops early.
    AppSettings.getInstance().resolveCacheDir();

    // An instance that is not the root of its task returns here without a layout, ads setup or
    // language check.
    if (! isTaskRoot()) {
      return;
    }

    create();

    String AD_APP_ID = getString(R.string.admob_app_id);
    MobileAds.initialize(getApplicationContext(), AD_APP_ID);

    Timber.d("onCreate() locale is '%s'", ImageUtils.getCurrentLocale(this));

    String language = AppSettings.getInstance().getLanguage();
    Timber.d("onCreate() memorized language is '%s'", language);
    // An empty stored language means none has been chosen yet, so the language prompt runs and
    // auto-opening is skipped on this start.
    if (language.isEmpty()) {
      onSelectLanguage(null);
    } else {
      final String flavorModule = getString(R.string.flavor_module);
      Timber.d("onCreate() flavorModule %s", flavorModule);

      final boolean allFree = flavorModule.equals("allFree");

      // With every module listed, the user picks a row, so nothing opens automatically.
      if (allFree) {
        ;
      } else {
        // Waits 2000 ms before looking for the single list row.
        autoLoadAndOpen(2000);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Calling setContentView again discards the current rows, so a row shown as downloading is
    // redrawn from isLoaded.
    create();
  }
}
