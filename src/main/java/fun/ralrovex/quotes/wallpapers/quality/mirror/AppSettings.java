/*
 * Holds one process-wide set of display and usage settings for the quote wallpaper screens. The
 * values come from the default shared preferences and from string resources chosen by a config
 * name and a season variant. init must run first: it stores the context, preferences, config name
 * and variant that every key builder and resource lookup reads, then loads each stored value. Each
 * load method reads a preference, falls back to a default or a config resource when nothing is
 * stored, and writes the result back at once. Values such as shadow, spacing and font bounds are
 * looked up again on every call through getSetting and parsed from text.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import common.android.app.ScreenUtils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

class AppSettings {
    private AppSettings() {}
    /**
     * Created eagerly with the private constructor, so getInstance always returns this one object;
     * its fields stay unusable until init has run.
     */
    private static final AppSettings instance = new AppSettings();

    static private final int FALLBACK_VALUE = 83;
    /**
     * Float.MAX_VALUE marks a size that was never stored; loadFontSize replaces it with 1.0.
     */
    private float fontSize = Float.MAX_VALUE;
    private int viewedActivityCount;
    /** Для хранения настроек. */
    private SharedPreferences prefs;
    private int currentItem;
    /**
     * Starts at the marker value that loadStrokeColor and loadFillColor treat as nothing stored.
     */
    private int strokeColor = 33554431;
    private int fillColor = 33554431;
    static private String cacheDir;
    private String language;
    private int viewedAdsCount;
    private Context context;
    private String variant;

    /**
     * Keyed by config name only, while the colour keys also include the variant, so one text scale
     * is shared by every variant of a config.
     */
    private String fontSizeKey() {
        return "excerpt_box_font_size_k_" + configName;
    }

    private String configName;

    private String fillColorKey() {
        return "excerpt_text_fill_color_current_" + configName + "_" + variant;
    }

    private String strokeColorKey() {
        return "excerpt_text_stroke_color_current_" + configName + "_" + variant;
    }

    static AppSettings getInstance() {
        return instance;
    }

    static int getFallbackValue() {
        return FALLBACK_VALUE;
    }

    /**
     * The key joins the simple class name of the context given to init with the PaymentManager
     * major and minor versions. A different context class or version therefore reads a key that
     * does not exist yet, and its count starts at 0.
     */
    private String viewedActivityKey() {
        return "viewed_activity_count_" + context.getClass().getSimpleName()
                + "_" + PaymentManager.getMajorVersion(context)
                + "_" + PaymentManager.getMinorVersion(context);
    }

    /**
     * Получить строку конфигурации для сезона, а если её нет — для первого сезона
     * из массива {@link R.array#seasons}, для которого она задана.
     *
     * @param name имя переменной в формате cfgXXXX.
     * @return найденная строка или null.
     */
    private String findLocalizedString(String name, String season) {
        // The first try uses the requested season, e.g. name cfgExcerptTextFont, config main and
        // season winter give cfgExcerptTextFont_main_winter.
        String fullName = name + "_" + configName + "_" + season;
        Resources resources = context.getResources();
        int idf = findStringResourceId(fullName);
        if (idf != 0)
            return resources.getString(idf);

        // Fallback goes through the seasons array in its resource order and returns the first
        // season that defines the name.
        String[] supportedSeasons = resources.getStringArray(R.array.seasons);
        for (String s : supportedSeasons) {
            fullName = name + "_" + configName + "_" + s;
            idf = findStringResourceId(fullName);
            if (idf != 0)
                return resources.getString(idf);
        }

        Timber.e("getString() Not found field by name '%s'. Verify configure_%s.xml.", name, configName);
        // Callers receive null here. The parse helpers below hand that null straight to their
        // parser.
        return null;
    }

    private int findStringResourceId(String name) {
        return ImageUtils.getResourceId(context, "string", name);
    }

    private int parseColorSetting(String name) {
        return Color.parseColor(getSetting(name));
    }

    /**
     * Strictly greater than 4, so 4 gives false and 5 gives true. ExcerptListAdapter passes the
     * result of getMaxPageIndex.
     */
    static boolean isManyItems(int countNotBlankItem) {
        return countNotBlankItem > 4;
    }

    private float parseFloatSetting(String name) {
        return Float.parseFloat(getSetting(name));
    }

    private void saveViewedActivityCount(int activityCount) {
        viewedActivityCount = activityCount;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(viewedActivityKey(), viewedActivityCount);
        editor.apply();
    }

    private int parseIntSetting(String name) {
        return Integer.parseInt(getSetting(name));
    }

    private void saveViewedAdsCount(int adsCount) {
        viewedAdsCount = adsCount;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewed_ads_count", viewedAdsCount);
        editor.apply();
    }

    /**
     * Вернуть значение поля конфигурации для текущего варианта.
     */
    private String getSetting(String name) {
        return findLocalizedString(name, variant);
    }

    /**
     * Прочитать и сохранить в предпочтения количество просмотренных рекламных видео.
     *
     * @return количество просмотренных рекламных видео.
     */
    public int loadViewedAdsCount() {
        viewedAdsCount = prefs.getInt("viewed_ads_count", 0);
        // Writing the value back stores the default 0 the first time, so the key exists
        // afterwards.
        saveViewedAdsCount(viewedAdsCount);
        return viewedAdsCount;
    }

    /**
     * Прочитать и сохранить в предпочтения количество открытых экранов.
     *
     * @return количество просмотренных экранов.
     */
    public int loadViewedActivityCount() {
        viewedActivityCount = prefs.getInt(viewedActivityKey(), 0);
        saveViewedActivityCount(viewedActivityCount);
        return viewedActivityCount;
    }

    /**
     * Увеличить на единицу количество всех просмотренных экранов.
     */
    public void incrementViewedActivityCount() {
        // Reloading first makes the increment start from the stored value, e.g. stored 7 leads to
        // 8 being saved.
        viewedActivityCount = loadViewedActivityCount();
        saveViewedActivityCount(++viewedActivityCount);
    }

    /**
     * Увеличить на единицу количество всех просмотренных рекламных видео.
     */
    public void incrementViewedAdsCount() {
        viewedAdsCount = loadViewedAdsCount();
        saveViewedAdsCount(++viewedAdsCount);
    }

    /**
     * @return идентификатор в Google Market.
     */
    String getSkuId(final String season) {
        String skuId;
        String name = "market_sku_id_" + season;
        int idf;
        try {
            // The resource name is market_sku_id_ followed by the season, so each season needs its
            // own string.
            idf = ImageUtils.getResourceIdOrThrow(context, "string", name);
        } catch (Resources.NotFoundException ex) {
            // A missing resource opens the error screen for this season and returns null, so
            // callers must handle a null SKU.
            Timber.e("getSKUIDForModule() Resource with name %s not found.", name);
            FinishActivity.openWithUnknownError2(context, season, ex);
            return null;
        }
        skuId = context.getResources().getString(idf);

        Timber.d("getSKUIDForModule() SKU ID '%s'", skuId);
        return skuId;
    }

    /**
     * Подготовить настройки и параметры, общие для всех Activity.
     */
    void init(Context context, String configName, String variant) {
        // Order matters: context and prefs come first because every key and resource lookup uses
        // them, and configName and variant must be set before the colour and font loads build
        // their keys.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.configName = configName;
        this.variant = variant;
        fillColor = loadFillColor();
        strokeColor = loadStrokeColor();
        fontSize = loadFontSize();
        // getLanguage reads BaseActivity.prefs while no valid code is cached. BaseActivity.prefs
        // must therefore be set before init runs; BaseActivity does that in attachBaseContext.
        language = getLanguage();
        currentItem = loadCurrentItem();
        viewedAdsCount = loadViewedAdsCount();
        viewedActivityCount = loadViewedActivityCount();
        // On the first init cacheDir is still null, so this returns without creating anything. On
        // later calls the old directory is replaced.
        prepareCache();
    }

    /**
     * Удалить прежнюю папку кеша, если она уже была определена.
     */
    void prepareCache() {
        // Does nothing until resolveCacheDir has set a directory; once one is set, that directory
        // is deleted and a new one is made in its place.
        if (cacheDir == null)
            return;

        ImageUtils.deleteFileByPath(cacheDir);
        cacheDir = null;
        resolveCacheDir();
    }

    void resolveCacheDir() {
        if (cacheDir == null) {
            try {
                // The trailing separator lets callers append a file name directly.
                cacheDir = ImageUtils.createTempDirectory("").toString() + File.separator;
            } catch (IOException ex) {
                // On failure cacheDir stays null, and getCacheDir then returns null.
                cacheDir = null;
            }
        }
    }


    /**
     * Сохранить выбранный пользователем масштаб текста.
     */
    void saveFontSize(float fontSize) {
        this.fontSize = fontSize;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(fontSizeKey(), this.fontSize);
        editor.apply();
    }

    /**
     * Сохранить выбранный пользователем цвет текста.
     */
    void saveFillColor(int fillColor) {
        this.fillColor = fillColor;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fillColorKey(), this.fillColor);
        editor.apply();
    }

    void saveStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(strokeColorKey(), this.strokeColor);
        editor.apply();
    }

    /** Значения - двухбуквенные коды языков. */
    void saveLanguage(String newLanguage) {
        // Only a two-letter value is kept in the field: "de" stays, while null or "deu" becomes
        // "".
        language = (newLanguage == null) ? "" : newLanguage;
        if (language.length() != 2)
            language = "";

        // Written through BaseActivity's static preferences rather than this object's prefs.
        SharedPreferences.Editor editor = BaseActivity.prefs.edit();
        editor.putString("language_selected", newLanguage);
        editor.apply();
    }

    String getCacheDir() {
        return cacheDir;
    }

    public void saveCurrentItem(int item) {
        currentItem = item;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("publish_activity_current_item", currentItem);
        editor.apply();
    }

    /**
     * Example: screen height 2000 px gives a margin of 760, so available is 1240. With 28 px
     * spacing, 1240 / 2 / 28 = 22, which returns 23.
     */
    int computeColumnCount() {
        int totalHeight = ScreenUtils.getScreenHeight(context);
        int available = totalHeight - getHorizontalMargin();
        return 1 + available / 2 / getItemSpacingPx();
    }

    int getItemSpacingPx() {
        return (int) ScreenUtils.dpToPx(14.0F, context);
    }

    int getItemPaddingPx() {
        return (int) ScreenUtils.dpToPx(14.0F, context);
    }

    float loadFontSize() {
        // The MAX_VALUE default stands for nothing stored and becomes the neutral scale 1.0.
        fontSize = prefs.getFloat(fontSizeKey(), Float.MAX_VALUE);
        if (fontSize == Float.MAX_VALUE) {
            fontSize = (float) 1.0;
        }

        // Saving immediately means the default is stored on first load.
        saveFontSize(fontSize);
        return fontSize;
    }

    float getFontSizeStep() {
        return 0.12F;
    }

    int getHorizontalMargin() {
        // 38 percent of the screen height, with integer rounding down, e.g. 2000 px gives 760.
        return ScreenUtils.getScreenHeight(context) * 38 / 100;
    }

    int getVerticalMargin() {
        // 96 percent of the screen width, e.g. 1080 px gives 1036.
        return ScreenUtils.getScreenWidth(context) * 96 / 100;
    }

    float getAllowedInfelicityHeight() {
        return parseFloatSetting("cfgExcerptTextAllowedInfelicityHeight");
    }

    /** 33554431 означает, что цвет ещё не сохранён. */
    int loadFillColor() {
        // The same marker value as the field default means nothing is stored for this config and
        // variant yet.
        fillColor = prefs.getInt(fillColorKey(), 33554431);
        if (fillColor == 33554431) {
            // The config colour is read from resources only when no colour is stored. After the
            // save below, later loads use the stored value.
            fillColor = parseColorSetting("cfgExcerptTextFillColor");
        }

        saveFillColor(fillColor);
        return fillColor;
    }

    String getFontName() {
        return getSetting("cfgExcerptTextFont");
    }

    int getMaxFontSize() {
        return parseIntSetting("cfgExcerptTextMaxFontSize");
    }

    int getMinFontSize() {
        return parseIntSetting("cfgExcerptTextMinFontSize");
    }

    int getShadowColor() {
        return parseColorSetting("cfgExcerptTextShadowColor");
    }

    float getShadowRadius() {
        return parseFloatSetting("cfgExcerptTextShadowRadius");
    }

    float getShadowX() {
        return parseFloatSetting("cfgExcerptTextShadowX");
    }

    float getShadowY() {
        return parseFloatSetting("cfgExcerptTextShadowY");
    }

    float getSpacingAdd() {
        return parseFloatSetting("cfgExcerptTextSpacingAdd");
    }

    float getSpacingMult() {
        return parseFloatSetting("cfgExcerptTextSpacingMult");
    }

    int loadStrokeColor() {
        // Same marker-then-config fallback as loadFillColor, under the stroke key.
        strokeColor = prefs.getInt(strokeColorKey(), 33554431);
        if (strokeColor == 33554431) {
            strokeColor = parseColorSetting("cfgExcerptTextStrokeColor");
        }

        saveStrokeColor(strokeColor);
        return strokeColor;
    }

    float getStrokeWidth() {
        return parseFloatSetting("cfgExcerptTextStrokeWidth");
    }

    /**
     * @return двухбуквенный код выбранного пользователем языка или пустая строка.
     */
    String getLanguage() {
        // A valid two-letter code is returned from the field without touching preferences.
        if (language == null || language.length() != 2) {
            language = BaseActivity.prefs.getString("language_selected", "");
            if (language == null || language.length() != 2)
                language = "";

            // Writes the normalized value back, so an invalid stored code is replaced by "".
            saveLanguage(language);
        }
        return language;
    }

    public int loadCurrentItem() {
        // Not keyed by config or variant, so one current item is shared by all of them.
        currentItem = prefs.getInt("publish_activity_current_item", 0);
        saveCurrentItem(currentItem);
        return currentItem;
    }
}
