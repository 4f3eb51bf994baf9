/*
 * Supplies one ListView row per ExcerptCatalog and sends taps to the ListActivity, which it casts
 * its context to. A new row gets a hidden uid, one image per entry of R.array.seasons, a title and
 * a description, and then the downloaded or unloaded state from DownloadModuleList. Taps open
 * ExcerptActivity when the module is loaded, start a download when it is neither loaded nor
 * loading, or ask to confirm an unload.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;

import common.ui.activity.util.ActivityStarter;
import core.app.asset.download.DownloadModuleList;

import java.util.ArrayList;

import timber.log.Timber;

class ModuleListAdapter implements ListAdapter {

  private Context context;
  private ArrayList<ExcerptCatalog> catalogs;
  private DownloadModuleList modules;

  ModuleListAdapter(Context context, ArrayList<ExcerptCatalog> catalogs,
                    DownloadModuleList modules) {
    this.context = context;
    this.catalogs = catalogs;
    this.modules = modules;
  }

  /**
   * Checks isLoaded again, so a module that is not loaded opens nothing here.
   */
  private void handleClickItem(String uid, String season) {
    Timber.d("handleClickItem() uid '%s' season '%s'", uid, season);

    boolean isLoaded = modules.isLoaded(uid);
    if (isLoaded) {
      openExcerpt(uid, season);
    }
  }

  /**
   * A tap during an active download is ignored, so a second load for the same uid is not started.
   */
  private void handleRowClick(String uid, String season, View rowView) {
    boolean isLoaded = modules.isLoaded(uid);
    if (isLoaded) {
      handleClickItem(uid, season);
    } else {
      boolean isLoading = modules.isLoading(uid);
      if (! isLoading) {
        ((ListActivity) context).doDownloadingState(rowView, null, null);
      }
    }
  }

  private void confirmUnload(String uid, View rowView) {
    final Context context = this.context;
    // This cast needs the adapter to be created with a ListActivity, as ListActivity.create does.
    final ListActivity listActivity = (ListActivity)this.context;

    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
    builder.setMessage(this.context.getResources().getString(R.string.msg_unload_n_mb_confirm,
        modules.get(uid).getSize()));

    // "Yes" deletes the module through doUnloadingState; "no" only closes the dialog.
    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> listActivity.doUnloadingState(rowView));
    builder.setNegativeButton(android.R.string.no, (dialog, which) -> { });
    builder.create().show();
  }

  private void openExcerpt(String uid, String season) {
    final Intent i = new Intent(context, ExcerptActivity.class);
    i.putExtra("uid", uid);
    i.putExtra("season", season);
    context.startActivity(i);

    ActivityStarter.afterStart(context);
  }

  public boolean areAllItemsEnabled() {
    return false;
  }

  public int getCount() {
    return catalogs.size();
  }

  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * Each position has its own view type, with as many types as catalogs, so ListView only passes
   * getView a convertView built for that same position.
   */
  public int getItemViewType(int position) {
    return position;
  }

  public View getView(int position, final View convertView, ViewGroup parent) {
    ExcerptCatalog c = catalogs.get(position);
    final String uid = c.getUid();
    View rowView = convertView;

    // A recycled row is returned unchanged, keeping its listeners and its last shown state.
    if (rowView == null) {
      rowView = LayoutInflater.from(context).inflate(R.layout.list_row, null);
      final View theConvertView = rowView;
      // A tap on the row, outside the images, passes an empty season. A season image passes its
      // own season.
      theConvertView.setOnClickListener((View view) -> handleRowClick(uid, "", theConvertView));

      TextView textView = rowView.findViewById(R.id.list_row_uid);
      textView.setText(uid);

      final Resources res = context.getResources();

      // Each season name s needs a view with id "list_row_image_s" in list_row, or
      // getResourceIdOrThrow throws.
      for (String aSeason : res.getStringArray(R.array.seasons)) {
        String key = "list_row_image_" + aSeason;
        int resId = ImageUtils.getResourceIdOrThrow(context, "id", key);
        SelectableRoundedImageView img = rowView.findViewById(resId);
        img.requestLayout();

        final int imageRes = c.getImageRes(aSeason);

        img.setOnClickListener((View v2) -> handleRowClick(uid, aSeason, theConvertView));

        // The drawable is decoded into a Bitmap and wrapped, so every new row decodes one bitmap
        // per season.
        final Bitmap bm = BitmapFactory.decodeResource(res, imageRes);
        img.setImageDrawable(new BitmapDrawable(res, bm));
        ImageUtils.showAnimated(context, img, null);
      }

      textView = rowView.findViewById(R.id.list_row_title);
      textView.setText(c.getTitle());
      ImageUtils.showAnimated(context, textView, null);

      textView = rowView.findViewById(R.id.list_row_description);
      textView.setText(c.getDescription());
      ImageUtils.showAnimated(context, textView, null);

      final ListActivity listActivity = (ListActivity)context;

      final boolean isHaveLoadedImages = modules.isLoaded(uid);
      if (isHaveLoadedImages) {
        listActivity.doDownloadedState(rowView);
      } else {
        listActivity.doUnloadedState(rowView);
      }

      final Button downloadBtn = rowView.findViewById(R.id.list_row_download);
      downloadBtn.setOnClickListener((View btn) ->
          listActivity.doDownloadingState(theConvertView, null, null));

      final Button unloadBtn = rowView.findViewById(R.id.list_row_unload);
      unloadBtn.setOnClickListener((View btn) -> confirmUnload(uid, theConvertView));

      final TextView errorText = rowView.findViewById(R.id.list_row_error_downloading);
      // Tapping the error message opens FinishActivity in a new, cleared task with the uid and
      // error code 2.
      errorText.setOnClickListener((View tv) -> {
        Intent i = new Intent(context, FinishActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("uid", uid);
        i.putExtra("error", 2);
        context.startActivity(i);

        ActivityStarter.afterStart(context);
      });
    }

    return rowView;
  }

  public int getViewTypeCount() {
    // At least 1, as ListView asks, also when the flavor leaves no module.
    return Math.max(1, catalogs.size());
  }

  /**
   * This matches getItemId, which returns the position, and the list of catalogs never changes
   * after construction.
   */
  public boolean hasStableIds() {
    return true;
  }

  public boolean isEmpty() {
    return catalogs.isEmpty();
  }

  public boolean isEnabled(int position) {
    return true;
  }

  /**
   * Observers are not kept. The list changes only when ListActivity.create sets a new adapter.
   */
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  public void unregisterDataSetObserver(DataSetObserver observer) {
  }
}
