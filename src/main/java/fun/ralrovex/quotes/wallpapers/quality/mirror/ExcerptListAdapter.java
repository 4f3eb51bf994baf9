/*
 * Supplies rows for a list of quote excerpts of one season. Each row shows the raw quote text, the
 * season name and a picture of the quote rendered on a background thread. A row is rebuilt only
 * when the season label it shows differs from the current season. That rebuild decides, using
 * PaymentManager.needsVeil and the page count, whether a tap opens PublishActivity to set a
 * wallpaper or PaymentActivity to pay. Null entries in the item list are disabled and drawn as
 * blank rows. getExcerptMarginTop works out how far below the first visible item a chosen quote
 * sits, and that value travels with the publish intent.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import common.ui.activity.util.ActivityStarter;

import common.android.app.ScreenUtils;

import java.util.ArrayList;

import timber.log.Timber;

class ExcerptListAdapter implements ListAdapter {
    private Context context;
    private ArrayList<ExcerptNote> items;
    private PaymentManager veiler;
    private SeasonSettings info;

    ExcerptListAdapter(Context context, PaymentManager veiler, SeasonSettings info, ArrayList<ExcerptNote> items) {
        this.context = context;
        this.veiler = veiler;
        this.info = info;
        this.items = items;
    }

    /**
     * Renders the row's picture with an AsyncTask. The quote is read back from the row's note text
     * view, so that text must already be set when this is called.
     */
    static void updateNoteImage(Context context, View rowView, boolean needsVeil, String uid, String season) {
        Timber.d("updateNoteImage() %s %s", uid, season);
        class NoteImageTask extends AsyncTask<Void, Void, Void> {
            private Bitmap imageExcerpt;
            @Override
            protected void onPreExecute() {
                Timber.d("UpdateNoteImageTask() onPreExecute()");
                rowView.requestLayout();
            }
            @Override
            protected Void doInBackground(Void... params) {
                Timber.d("UpdateNoteImageTask() doInBackground()");

                String text = (String) ((TextView) rowView.findViewById(R.id.excerpt_row_note)).getText();
                ExcerptNote note = new ExcerptNote(text);

                // The -1 argument is passed as it stands. Veil, uid and season come from the
                // caller's row state.
                WallpaperRenderer renderer = new WallpaperRenderer(context, note,
                        needsVeil, uid, season, -1
                );
                imageExcerpt = renderer.createExcerptImage(false);

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                ImageView imageView = rowView.findViewById(R.id.excerpt_row_note_image);
                imageView.setImageBitmap(imageExcerpt);

                Timber.d("UpdateNoteImageTask() onPostExecute() createImageForWallpaper() imageView %d x %d", imageView.getWidth(), imageView.getHeight());
                Timber.d("UpdateNoteImageTask() onPostExecute() createImageForWallpaper() imageExcerpt %d x %d", imageExcerpt.getWidth(), imageExcerpt.getHeight());

                // The row is shown with animation only after its picture is in place.
                ImageUtils.showAnimated(context, rowView, null);

                rowView.requestLayout();
            }
        }
        new NoteImageTask().execute();
    }
    private void bindPaymentClick(View rowView, final int pos) {
        final Activity activity = (Activity) context;
        final String uid = info.getPrefix();

        rowView.setOnClickListener(v -> {
            Timber.d("click: open a dialog for payment");
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("uid", uid);
            // Request code 2 marks the payment result for the activity's onActivityResult.
            activity.startActivityForResult(intent, 2);
            ActivityStarter.afterStart(context);
        });
    }

    private void bindWallpaperClick(View rowView, final int pos) {
        final Activity activity = (Activity) context;
        final String uid = info.getPrefix();
        final String season = info.getSeason();

        rowView.setOnClickListener(v -> {
            Timber.d("click: set to wallpaper with excerpt");
            // The margin is computed when the row is tapped, so it uses the saved first-visible
            // value current at that moment.
            int marginTop = getExcerptMarginTop(pos);
            ExcerptNote note = items.get(pos);

            Intent intent = new Intent(activity, PublishActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("season", season);
            intent.putExtra("excerpt", note.getRaw());
            intent.putExtra("excerpt_margin_top", marginTop);
            activity.startActivity(intent);
            ActivityStarter.afterStart(context);
        });
    }
    /**
     * Индекс последней страницы.
     */
    public int getMaxPageIndex() {
        // Counts every entry, blank ones included.
        int notBlank = getCount();
        AppSettings settings = AppSettings.getInstance();
        int colRow = 2 * settings.computeColumnCount();
        // Example: 20 items with 3 columns give 6 items per page, 20 / 6 = 3, so the last index is
        // 2. An empty list gives -1.
        return notBlank / colRow - 1;
    }

    public int getExcerptMarginTop(int i) {
        ExcerptNote note = items.get(i);
        String uid = info.getPrefix();

        if (note == null) {
            // A blank entry opens the error screen and returns -1, so the intent then carries -1.
            FinishActivity.openWithUnknownError2(context, uid,
                    new IllegalArgumentException("Found an empty item by i #" + i)
            );
            return -1;
        }

        // The saved value is taken as the first visible position and must not be after i.
        // Otherwise the error screen opens and -1 is returned.
        int prevItem = info.getSavedValue();
        if (prevItem > i) {
            FinishActivity.openWithUnknownError2(context, uid,
                    new IllegalArgumentException("First visible " + prevItem + " should be before i #" + i)
            );
            return -1;
        }

        AppSettings settings = AppSettings.getInstance();
        int padding = settings.getItemPaddingPx();
        int spacing = settings.getItemSpacingPx();

        // Накопление пустых пикселей от первой видимой до текущей.
        int marginTop = 0;
        // One spacing is added for each item strictly between the first visible item and i. For
        // example, first visible 2, i 5 and spacing 28 give j = 3 and 4, so the margin is 56.
        for (int j = prevItem + 1; j < i; j++) {
            Timber.d("getExcerptMarginTop() item for j #%d", j);
            getItem(j);
            marginTop += spacing;
        }
        Timber.d("getExcerptMarginTop() dirt marginTop for i #%d is %d px", i, marginTop);

        // Отступ не больше свободного места на экране и не меньше padding.
        int screenMaxMargin = ScreenUtils.getScreenHeight(context) - settings.getHorizontalMargin() - padding;

        if (marginTop > screenMaxMargin)
            marginTop = screenMaxMargin;
        // The lower bound is applied last, so padding wins when the screen leaves less room than
        // padding.
        if (marginTop < padding)
            marginTop = padding;

        Timber.d("getExcerptMarginTop() marginTop for i #%d is %d px and fits on screen", i, marginTop);
        return marginTop;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ExcerptNote note = items.get(position);
        // Blank entries are disabled, matching areAllItemsEnabled returning false.
        return note != null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type (see getViewTypeCount), so a recycled view is only
        // offered back to the same position.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int i, View v, ViewGroup p) {
        final ExcerptNote note = items.get(i);
        View rowView;
        // A blank entry with a recycled view returns that view unchanged. Otherwise a view is
        // inflated when none is given.
        if (v == null || note != null) {
            if (v == null)
                rowView = LayoutInflater.from(context).inflate(R.layout.excerpt_row, null);
            else
                rowView = v;

            final String uid = info.getPrefix();
            final String season = info.getSeason();

            // A new blank row gets its image height set to the item spacing and no click handler.
            if (note == null) {
                ImageView imageView = rowView.findViewById(R.id.excerpt_row_note_image);
                int tmpHeight = AppSettings.getInstance().getItemSpacingPx();
                imageView.requestLayout();
                imageView.getLayoutParams().height = tmpHeight;
                return rowView;
            }

            TextView textView = rowView.findViewById(R.id.excerpt_row_season);
            // A row already labelled with the current season is returned as is, without rebinding
            // or rerendering.
            boolean needUpdate = !season.equals((String) textView.getText());
            Timber.d("getView() needUpdate %b", needUpdate);

            if (needUpdate) {
                boolean needsVeil = veiler.needsVeil(i, getCount());
                Timber.d("getView() veil %b", needsVeil);

                // This is the last page index, not a count of items. isManyItems needs it above 4
                // for a tap to publish.
                int countNotBlankItem = getMaxPageIndex();
                Timber.d("getView() countNotBlankItem %d", countNotBlankItem);

                // Unveiled rows of a large enough list open the publisher; every other row opens
                // payment.
                if (AppSettings.isManyItems(countNotBlankItem) && !needsVeil)
                    bindWallpaperClick(rowView, i);
                else
                    bindPaymentClick(rowView, i);

                textView = rowView.findViewById(R.id.excerpt_row_note);
                // Must be set before updateNoteImage, whose task reads the text back from this
                // view.
                textView.setText(note.getRaw());

                textView = rowView.findViewById(R.id.excerpt_row_season);
                textView.setText(season);

                updateNoteImage(context, rowView, needsVeil, uid, season);

            }
        } else return v;

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
