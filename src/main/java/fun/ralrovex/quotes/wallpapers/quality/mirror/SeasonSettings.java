/*
 * Holds per-season state for one preference key prefix: a saved integer and a season code, both
 * cached in default SharedPreferences, plus a color list that is walked in pairs. Season codes are
 * the two-letter strings sp, su, au and wi, and an empty code means the current calendar season.
 * The saved value's key also includes the AppSettings language, so each language keeps its own
 * value.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class SeasonSettings {

	private SharedPreferences prefs;

	/** Ключ в шаред префс */
	private String keyPrefix;

	/** Сезон */
	private String season;

	/** Сохраненное значение */
	private int savedValue;

	private int[] colors;
	private int index;
	private int nextIndex;

	/**
	 * The prefix and season are registered with AppSettings first, because buildPrefKey reads the
	 * language from that singleton. A savedValue of -1 marks that nothing has been loaded yet.
	 */
	SeasonSettings(final Context c, final String _keyPrefix, final String _season) {
		prefs = PreferenceManager.getDefaultSharedPreferences(c);

		keyPrefix = _keyPrefix;
		season = _season == null ? "" : _season;
		savedValue = -1;

		AppSettings.getInstance().init(c, keyPrefix, _season);

		colors = new int[0];
		index = 0;
		nextIndex = index + 1;
	}

	public static int getSeasonColor(final Context c, String season) {
		if (season.isEmpty()) {
			season = getCurrentSeason();
		}

		final Resources r = c.getResources();

		// С API 24 цвет берется с учетом темы
		if (Build.VERSION.SDK_INT >= 24) {

			final Resources.Theme theme = c.getTheme();

			switch (season) {
				case "sp":
					return r.getColor(R.color.season_sp, theme);

				case "su":
					return r.getColor(R.color.season_su, theme);

				case "au":
					return r.getColor(R.color.season_au, theme);

				case "wi":
					return r.getColor(R.color.season_wi, theme);

				// Unknown codes fall back to the spring color.
				default:
					return r.getColor(R.color.season_sp, theme);
			}
		}

		switch (season) {
			case "sp":
				return r.getColor(R.color.season_sp);

			case "su":
				return r.getColor(R.color.season_su);

			case "au":
				return r.getColor(R.color.season_au);

			case "wi":
				return r.getColor(R.color.season_wi);

			default:
				return r.getColor(R.color.season_sp);
		}
	}

	/**
	 * Индекс сезона
	 */
	public static int getSeasonIndex(String season) {
		if (season.isEmpty()) {
			season = getCurrentSeason();
		}

		switch (season) {
			case "sp":
				return 0;

			case "su":
				return 1;

			case "au":
				return 2;

			case "wi":
				return 3;

			// Unknown codes give -1 rather than a valid index.
			default:
				return -1;
		}
	}

	/** Ключ в шаред префс*/
	private String buildPrefKey() {
		final AppSettings s = AppSettings.getInstance();
		return keyPrefix + "_" + s.getLanguage() + "_i";
	}

	/**
	 * Текущий сезон
	 */
	public static String getCurrentSeason() {
		final Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so June gives 5, which maps to su.
		final int m = calendar.get(Calendar.MONTH);
		final String[] seasons = new String[]{
		        "wi", "wi", // Winter
				"sp", "sp", "sp", // Spring
				"su", "su", "su", // Summer
				"au", "au", "au", // Autumn
				"wi" };
		return seasons[m];
	}

	//region GETTERS

	public int getCurrentColor() {
		// colors starts empty, so setColors must be called first or this throws.
		return colors[index];
	}

	//endregion

	//region SETTERS

	public void saveValue(int value) {
		savedValue = value;

		final SharedPreferences.Editor e = prefs.edit();
		e.putInt(buildPrefKey(), savedValue);
		e.apply();
	}

	void saveSeason(String s) {
		season = s == null ? "" : s;
		if (season.length() != 2) {
			season = getCurrentSeason();
		}

		final SharedPreferences.Editor e = prefs.edit();
		e.putString("season", s);
		e.apply();
	}

	public void setColors(final int[] c) {
		colors = c;
	}

	public int getNextColor() {
		return colors[nextIndex];
	}

	/**
	 * Получить из памяти сохраненное ранее значение
	 */
	public int getSavedValue() {
		if (savedValue != -1) {
			return savedValue;
		}

		// The stored value is read only once per instance. A missing or negative value becomes 0
		// and is written back so later reads find it.
		savedValue = prefs.getInt(buildPrefKey(), -1);
		// Сбрасываем значение до дефолтного
		if (savedValue < 0) {
			savedValue = 0;
		}

		saveValue(savedValue);

		return savedValue;
	}


	/**
	 * Геттер сезона.
	 */
	String getSeason() {
		// A code that isn't exactly two characters means the season is not known yet. It is
		// reloaded from the shared season preference, and then from the calendar if that is also
		// invalid.
		if (season.length() != 2) {
			season = prefs.getString("season", "");
			if (season == null || season.length() != 2) {
				season = getCurrentSeason();
			}

			saveSeason(season);
		}

		return season;
	}

	String getPrefix() {
		return keyPrefix;
	}

	//endregion


	//region CALCULATIONS


	public void advance() {
		// Увеличиваем счетчик по кругу
		index += 2;
		// Steps through colors in pairs. With six colors, index goes 0, 2, 4, 0 and nextIndex goes
		// 1, 3, 5, 1. With five colors, index 4 pairs with 0.
		if (index >= colors.length) {
			index = 0;
		}

		nextIndex = index + 1;
		if (nextIndex >= colors.length) {
			nextIndex = 0;
		}
	}
	//endregion
}
