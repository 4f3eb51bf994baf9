package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.graphics.Palette;

import com.joooonho.SelectableRoundedImageView;

import core.app.asset.download.DownloadModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Список цитат на основе ListView.
 */
public class ExcerptActivity extends BaseActivity {


    /** Модель состояния активити. */
    private SeasonSettings state;


    /** Загруженный список с текстами (с помощью адаптера). */
    private ArrayList<ExcerptNote> excerpts;

    /**
     * Каталог цитат модуля на текущем языке.
     */
    private ExcerptCatalog catalog;

    /**
     * Покупки модуля.
     */
    private PaymentManager purchases;


    /**
     * A null or recycled bitmap has no readable pixels, so it goes straight to the error screen.
     * Otherwise the result is delivered to updatePaletteButtons through the callback.
     */
    private void updatePalette(Bitmap photo) {
        Timber.d("updatePalette()");
        String uid = state.getPrefix();

        if (null == photo || photo.isRecycled()) {
            FinishActivity.openWithUnknownError2(this, uid, new IllegalArgumentException("updatePalette() Bitmap is not valid."));
            return;
        }

        try {
            Palette.from(photo).generate((Palette palette) -> {
                        updatePaletteButtons(palette);
                    });
        } catch (IllegalArgumentException e) {
            FinishActivity.openWithUnknownError2(this, uid, e);
        }
    }


    /**
     * Colors are first reset to the two saved defaults, so a null palette leaves those defaults in
     * place.
     */
    private void updatePaletteButtons(Palette palette) {
        Timber.d("updatePaletteButtons()");

        // Сброс до значения по умолчанию
        defaultPaletteButtons();

        if (null == palette) {
            Timber.w("updatePaletteButtons() Null palette");
            return;
        }

        List<Palette.Swatch> swatches = palette.getSwatches();
        Palette.Swatch mostPopulous = ImageUtils.pickMostPopulousSwatch(swatches);

        if (null != mostPopulous) {
            // OR-ing 0xFF000000 forces full alpha whatever the swatch's alpha byte is, e.g.
            // 0x00336699 becomes 0xFF336699.
            int fillColor = 0xFF000000 | mostPopulous.getRgb();
            int strokeColor = 0xFF000000 | mostPopulous.getBodyTextColor();

            // Eight entries in a fixed fill/stroke pattern. nextPalette reads one fill and one
            // stroke from this array after each advance.
            int[] colors = new int[] {fillColor, strokeColor, fillColor, fillColor,
                    strokeColor, fillColor, strokeColor, strokeColor};
            state.setColors(colors);
        } else {
            Timber.w("updatePaletteButtons() Undefined any swatches, use default " +
                    "colors");
        }
    }


    /**
     * Every name in R.array.seasons needs a view with id "excerpt_image_<season>", otherwise
     * getResourceIdOrThrow throws. Only the matching season keeps its color; the rest get
     * saturation 0 (grayscale). Passing "" grays every icon.
     */
    private void applySeasonFilter(String selectedSeason) {
        Resources r = getResources();
        String[] seasons = r.getStringArray(R.array.seasons);
        for (String season: seasons) {
            int rid = ImageUtils.getResourceIdOrThrow(this, "id",
                    "excerpt_image_" + season);
            ImageView imageView = findViewById(rid);
            if (season.equals(selectedSeason)) {
                imageView.clearColorFilter();
            } else {
                ColorMatrix saturation = new ColorMatrix();
                saturation.setSaturation(0f);
                imageView.setColorFilter(new ColorMatrixColorFilter(saturation));
            }
        }
    }

    /**
     * Order matters: the season is saved and settings re-initialised before resetExcerpts, so the
     * cache is rebuilt for the new season.
     */
    private void setSeasonView(String season) {
        Timber.d("setSeasonView() season %s", season);

        state.saveSeason(season);

        AppSettings s = AppSettings.getInstance();
        String capacity = state.getPrefix();
        s.init(this, capacity, season);

        // Обновление списка цитат.
        resetExcerpts();

        // Выделить текущий сезон.
        applySeasonFilter(season);

        // Установка фона для активити
        ListView l = findViewById(R.id.excerpt_list);
        // The old background is read before it is replaced, because it becomes the first layer of
        // the crossfade. Width and height are the list's laid-out size, which is only meaningful
        // after layout; create2 reaches this method through a 900 ms delayed post.
        Drawable previousDrawable = l.getBackground();
        int w = l.getWidth();
        int h = l.getHeight();

        // Загрузка фона
        String name = DownloadModule.getFileName(capacity, season, "jpg");
        String filePath = SeasonImageLoader.getFolderPath(this) + name;
        Timber.d("setSeasonView() pf %s", filePath);
        Bitmap image = null;
        try {
            // Decoded as RGB_565 (2 bytes per pixel, no alpha) and sampled to the list size. Any
            // Throwable, OutOfMemoryError included, ends on the error screen.
            image = ImageUtils.decodeSampledBitmapFromPath(filePath, w, h,
                    Bitmap.Config.RGB_565);
        } catch (Throwable e) {
            FinishActivity.openWithUnknownError2(this, capacity, e);
            return;
        }
        if (null == image) {
            FinishActivity.openWithUnknownError2(this, capacity,
                    new Resources.NotFoundException(
                            "setSeasonView() Can't load a background from the " +
                            "file '" + filePath + "'."));
            return;
        }

        // Фон с соотношением сторон экрана
        Bitmap exactBitmap = null;
        try {
            // Cropped to the list's aspect ratio so the background fills it without distortion.
            exactBitmap = ImageUtils.cropToAspectBox(image, w, h);
        } catch (Throwable e) {
            FinishActivity.openWithUnknownError2(this, capacity, e);
            return;
        }

        Drawable layers[] = new Drawable[2];
        layers[0] = previousDrawable;
        layers[1] = new BitmapDrawable(getResources(), exactBitmap);

        TransitionDrawable crossfader = new TransitionDrawable (layers);
        l.setBackground(crossfader);
        // 380 ms fade from the previous background to the new one.
        crossfader.startTransition(380);  // ms

        updatePalette(exactBitmap);
        image.recycle();

        playMusic(season);
    }


    private void defaultPaletteButtons() {
        Timber.d("defaultPaletteButtons()");
        AppSettings s = AppSettings.getInstance();
        int[] colors = new int[] { s.loadFillColor(), s.loadStrokeColor() } ;
        state.setColors(colors);
    }


    /**
     * A saved 0 means "no position yet": the start becomes 4/5 of iconCount and is saved, e.g.
     * countBlank 5 → iconCount 10 → 10*4/5 = 8. A list scrolled exactly to the top also reads 0
     * and is moved there. For unpaid modules a position at or past the first veiled item is pulled
     * back by 5/4 of iconCount, e.g. lastIndex 100 → 100 - 12 = 88 (integer division).
     */
    private int getScrollIndex() {
        // Текущая позиция списка
        int i = state.getSavedValue();

        // Первая позиция под 'занавесом' для неоплаченного модуля.
        int lastIndex = PaymentManager.firstVeilItem2(excerpts.size());

        // Удвоенное количество пустых позиций вокруг цитаты.
        int iconCount = AppSettings.getInstance().computeColumnCount() * 2;

        if (0 == i) {
            i = iconCount * 4/5;  // Начальная позиция.
            state.saveValue(i);
        } else if (purchases.isUnpaid()) {
            if (i >= lastIndex) {
                i = lastIndex - iconCount * 5/4;
            }
        }

        return i;
    }


    /**
     * Выбор следующего размера шрифта.
     */
    private void nextFontSize() {
        Timber.d("nextFontSize()");

        AppSettings s = AppSettings.getInstance();

        // The size cycles: each call adds one step, and anything above 1.38 wraps to 0.5. E.g.
        // step 0.1: 1.3 → 1.4 → 0.5.
        float fontSize = s.loadFontSize();
        fontSize += s.getFontSizeStep();    // increment
        if (fontSize > 1.38f) fontSize = 0.5f;

        Timber.d("nextFontSize() font size %f", fontSize);

        s.saveFontSize(fontSize);
    }


    /**
     * Переключение на следующую цветовую схему.
     */
    private void nextPalette() {
        Timber.d("nextPalette()");

        // advance comes first; the new current color becomes fill and the next one stroke. Both
        // are persisted, and the caller rebuilds the list to show them.
        state.advance();

        AppSettings s = AppSettings.getInstance();

        int fillColor = state.getCurrentColor();
        Timber.d("nextPalette() fillColor %d", fillColor);
        s.saveFillColor(fillColor);

        int strokeColor = state.getNextColor();
        Timber.d("nextPalette() strokeColor %d", strokeColor);
        s.saveStrokeColor(strokeColor);
    }


    /**
     * Обновление списков цитат.
     */
    private void resetExcerpts() {
        Timber.d("resetExcerpts()");

        // Это заставляет обновить данные в ListView адаптере.
        ListView l = findViewById(R.id.excerpt_list);
        l.invalidateViews();

        // В случае смены размера, кэш нужно пересоздать.
        AppSettings s = AppSettings.getInstance();
        s.prepareCache();
    }


    /**
     * Rows: countBlank*3/2 nulls on top, each non-empty note between countBlank nulls on either
     * side, then countBlank nulls at the bottom. E.g. countBlank 4 and two notes: 6 + 2*(4+1+4) +
     * 4 = 28 rows. Null rows are blank spacers passed to the adapter as is; empty notes add no
     * rows.
     */
    private void updateNotes() {
        AppSettings s = AppSettings.getInstance();

        int boxHeight = s.getHorizontalMargin();
        Timber.d("updateNotes() boxHeight %d", boxHeight);

        int blankViewHeight = s.getItemSpacingPx();
        Timber.d("updateNotes() blankViewHeight %d", blankViewHeight);

        // final so the scroll listener below can capture it.
        final int countBlank = s.computeColumnCount();
        Timber.d("updateNotes() countBlank before %d, after is %d", countBlank, countBlank);

        ListView lv = findViewById(R.id.excerpt_list);

        // Цитаты извлекаю здесь и сейчас, не в адаптере.
        final String[] notes = catalog.getNotes();

        // Наполнение списка цитат ссылками на них и пустыми элементами для
        // расширения пустого места вверху и внизу списка (надо для центрирования)
        excerpts = new ArrayList<ExcerptNote>();

        // Сверху
        for (int u = 0; u < countBlank * 3/2; ++u) {
            excerpts.add(null);
        }

        // Итемы для цитат
        for (String note: notes) {
            if (note.isEmpty()) {}
            else {

                // Прореживание пустыми строчками для позиций (итемов)
                // между цитатами.
                for (int u = 0; u < countBlank; ++u) excerpts.add(null);

                ExcerptNote en = new ExcerptNote(note);
                excerpts.add(en);

                // Ещё пробельчики снизу
                for (int u = 0; u < countBlank; ++u) excerpts.add(null);
            }
        }

        // Нижние
        for (int u = 0; u < countBlank; ++u) {
            excerpts.add(null);
        }

        // Загрузка цитат в виджет
        lv.setAdapter(new ExcerptListAdapter(this, purchases, state, excerpts));

        // Предзагрузка изображений для итемов в текущей видимой области.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Runs on every scroll-state change, idle included. The saved first visible position
            // is what getScrollIndex restores later.
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                int indexFirstVisiblePosition = absListView.getFirstVisiblePosition();
                Timber.d("excerpt_list onScrollStateChanged() firstVisiblePosition %d", indexFirstVisiblePosition);

                // Сохранение настройки для списка.
                state.saveValue(indexFirstVisiblePosition);

                // Запуск предзагрузки изображений.
                prefetchAround(indexFirstVisiblePosition);
            }

            // Window of countBlank*3/2 rows on each side, clamped to [0, count-1] and skipping
            // listIndex itself. E.g. countBlank 4, listIndex 2 → rows 0..8 except 2.
            private void prefetchAround(int listIndex) {
                int b = listIndex - (countBlank * 3/2);
                if (b < 0) b = 0;

                int f = listIndex + (countBlank * 3/2);
                if (f >= lv.getCount()) f = lv.getCount() - 1;

                for (int i = b; i <= f; ++i) {
                    if (i != listIndex) {
                        ImageUtils.getListItemView(i, lv);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        // Центровка списка на последнем запомненном итеме.
        int i = getScrollIndex();
        Timber.d("updateNotes() i %d", i);
        // Set after the adapter, because the position must index into the new rows.
        lv.setSelection(i);
    }


    /**
     * Отложенная установка вида текущего сезона.
     */
    void updateListView(int delay) {
        Timber.d("updateListView()");
        // The handler posts to the looper of the calling thread. The position is reapplied after
        // setSeasonView, because that method invalidates the list views.
        new Handler().postDelayed(() -> {
            setSeasonView( state.getSeason() );
            int i = getScrollIndex();
            Timber.d("updateListView() postDelayed() Handler i %d", i);
            ListView l = findViewById(R.id.excerpt_list);
            l.setSelection(i);
        }, delay);
    }


    /**
     * Дополнение (переобъявление) родительского метода.
     */
    @Override
    protected void onLanguageChanged() {
        // Стандартное поведение
        resetExcerpts();
        // Resetting to 0 makes getScrollIndex treat the list as new and return the start position.
        state.saveValue(0);

        // Центровка списка на последнем запомненном итеме.
        int i = getScrollIndex();
        Timber.d("reset() i %d", i);
        ListView l = findViewById(R.id.excerpt_list);
        l.setSelection(i);
    }


    /**
     * Ловля результата активити оплаты.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2 with RESULT_OK is handled. "buy" and "see_ad" rebuild the whole
        // activity, "no_money" only recenters, and any other value opens the error screen.
        // resetExcerpts runs first for every request, so its invalidateViews keeps no old
        // position over the recentring.
        super.onActivityResult(requestCode, resultCode, intent);
        ListView l = findViewById(R.id.excerpt_list);
        resetExcerpts();

        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    String selected = intent.getStringExtra("payment_selected");
                    Timber.d("onActivityResult() has payment result '%s'",
                            selected);
                    if (selected.equals("buy")) {
                        Timber.d("onActivityResult() update a list because %s",
                                selected);
                        create2();
                    } else if (selected.equals("see_ad")) {
                        Timber.d("onActivityResult() update a list because %s",
                                selected);
                        create2();
                    } else if (selected.equals("no_money")) {
                        Timber.d("onActivityResult() no money, do nothing");

                        // Центровка списка на последнем запомненном итеме.
                        int i = getScrollIndex();
                        Timber.d("onActivityResult() i %d", i);
                        l.setSelection(i);
                    } else {
                        // Ошибка!
                        FinishActivity.openWithUnknownError2(this, state.getPrefix(),
                                new IllegalArgumentException("onActivityResult() " +
                                        "Unrecognized a payment request '" + selected +
                                        "'"));
                    }
                }
                break;
        }   // switch

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The whole layout is rebuilt for the new configuration. The season and colors survive
        // because create2 creates state only while it is null.
        create2();
    }


    /**
     * Само действие по созданию списка с выбранным фоном/цитатами.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate()");
        super.onCreate(savedInstanceState);
        create2();
    }


    public void onSelectPalette(View v) {
        Timber.d("onSelectPalette()");
    }


    public void onSelectFontSize(View v) {
        Timber.d("onSelectFontSize()");
    }


    /**
     * The track is read from the same folder as the backgrounds. A missing file means no music and
     * no toast. The shared static player is released before being replaced, so only one track
     * plays.
     */
    private void playMusic(String season) {
        Timber.d("playMusic() season %s", season);

        String songName = DownloadModule.getFileName(state.getPrefix(), season, "mp3");
        String path = SeasonImageLoader.getFolderPath(this) + songName;
        final File aFile = new File(path);
        if (aFile.exists() == false) {
            Timber.d("playMusic() File '%s' doesn't exists, don't play a music", path);
            return ;
        }

        Uri aUri = Uri.parse(path);
        Timber.d("playMusic() URI '%s'", aUri);

        // Stop a previous player and create other.
        if (null != BaseActivity.player) {
            BaseActivity.player.release();
        }

        BaseActivity.player = new MediaPlayer();
        // AudioAttributes needs API 21; older versions set the stream type directly.
        if (Build.VERSION.SDK_INT >= 21) {
            BaseActivity.player.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
        } else {
            BaseActivity.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            BaseActivity.player.setDataSource(getApplicationContext(), aUri);
            // prepare() blocks until the file is ready. An IOException is only logged, and the
            // toast is still shown.
            BaseActivity.player.prepare();

            // Начать играть трек. Если трек не подготовлен, активити
            // всё равно показывается.
            BaseActivity.player.start();
        } catch (IOException e) {
            Timber.e(e, "playMusic() Can't play a track by URI " +
                    "'%s'.", aUri);
        }

        // Toast: Название композиции и её автор - затемнение и лёгкая прозрачность.
        showMusicArtist();
    }


    private void showMusicArtist() {
        String season = state.getSeason();
        String note = catalog.getMusicTitle(season);
        QuoteText track = new QuoteText(note);
        Timber.d("showMusicArtist() track '%s'", track);
        String msg = track.toString();
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        View view = toast.getView();
        Resources r = getResources();
        // getColor with a theme exists from API 23 (M); older versions use the one-argument form.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                r.getColor(R.color.white_overlay_transparent,
                        getApplicationContext().getTheme()) :
                r.getColor(R.color.white_overlay_transparent);
        view.setBackgroundColor(color);
        toast.show();
    }


    /**
     * Runs from onCreate, onConfigurationChanged and onActivityResult, and re-inflates the layout
     * each time. purchases, settings and catalog are set up again on every run; state is kept once
     * created. Ends with updateListView(900), which sets the season view after a delay.
     */
    void create2() {
        Timber.d("create()");

        setContentView(R.layout.excerpt_activity);

        // UID модуля
        Intent intent_uid = getIntent();
        String uidModule = intent_uid.getStringExtra("uid");
        ((TextView) findViewById(R.id.excerpt_uid)).setText(uidModule);

        purchases = PaymentManager.getInstance();
        purchases.init2(this, uidModule);

        // Текущий сезон.
        String customSeason = intent_uid.getStringExtra("season");

        // Текущее состояние (сезон и цвета).
        if (null == state) state = new SeasonSettings(this, uidModule, customSeason);

        // Подготовка кэша для размеров.
        AppSettings s = AppSettings.getInstance();
        // Settings must be initialised with this module and season before the cache is prepared
        // and before updateNotes reads countBlank.
        s.init(this, uidModule, state.getSeason());
        s.prepareCache();

        // Каталог из цитата с текстами на текущем языке.
        catalog = new ExcerptCatalog(this, uidModule);

        // Заголовок.
        TextView title = findViewById(R.id.excerpt_title);
        title.setText( catalog.getTitle() );
        ImageUtils.showAnimated(this, title, null);

        // Изображения сезонов.
        Resources r = getResources();
        String[] seasons = r.getStringArray(R.array.seasons);
        for (String season: seasons) {
            int rid = ImageUtils.getResourceIdOrThrow(this, "id",
                    "excerpt_image_" + season);
            SelectableRoundedImageView imageView =
                    findViewById(rid);
            int resourceId = catalog.getImageRes(season);

            // Каждому сезону - свой щелчок.
            imageView.setOnClickListener(v -> {
                    // Tapping the already selected season does nothing, so the background fade and
                    // music are not restarted.
                    String currentSeason = state.getSeason();
                    if (currentSeason.equals(season)) {}
                    else {
                        setSeasonView(season);
                    }
            });

            // Иконка сезона.
            Bitmap src = BitmapFactory.decodeResource(r, resourceId);
            Bitmap exactBitmap = ImageUtils.cropToSquare(src);
            Drawable icon = new BitmapDrawable(r, exactBitmap);
            imageView.setImageDrawable(icon);
            ImageUtils.showAnimated(this, imageView, null);
        }

        // Начальное состояние фильтра для сезонов - все обесцвечены.
        applySeasonFilter("");

        // Наполнение списка цитат ссылками на них и пустыми элементами для
        // расширения пустого места вверху и внизу списка (надо для центрирования)
        updateNotes();

        // Кнопки для управления цитатами.
        findViewById(R.id.excerpt_palette).setOnClickListener(v -> {
            // updateNotes sets a new adapter and recenters, so the new colors and font size are
            // applied to every row.
            nextPalette();
            updateNotes();
        });
        findViewById(R.id.excerpt_font_size).setOnClickListener(v -> {
            nextFontSize();
            updateNotes();
        });

        // Отложенная установка вида текущего сезона.
        updateListView(900);
    }

}
