/*
 * Looks up one module's resources by building resource names from its uid: strings such as the
 * title and description, one drawable per season, and the music and notes string arrays. Every
 * lookup goes through ImageUtils.getResourceIdOrThrow, so a missing name fails there instead of
 * returning a default.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Context;
import android.content.res.Resources;

class ExcerptCatalog {

  private Context context;
  private String uid;

  ExcerptCatalog(Context context, String uid) {
    this.context = context;
    this.uid = uid;
  }

  /**
   * The key comes first and the uid is appended, so key "title" with uid u looks up the string
   * resource "title_u".
   */
  private String getLocalizedText(String key) {
    String k = key + "_" + uid;
    return context.getResources().getString(ImageUtils.getResourceIdOrThrow(context, "string", k));
  }

  int getImageRes(String season) {
    // Unlike the strings and arrays, the uid comes first here, so uid u and season s give the
    // drawable named "u_s".
    String resName = uid + "_" + season;
    return ImageUtils.getResourceIdOrThrow(context, "drawable", resName);
  }

  String getDescription() {
    return getLocalizedText("description");
  }

  String getMusicTitle(String season) {
    String[] musicTitles = getMusicTitles();

    // The position from SeasonSettings indexes the "music_<uid>" array, so that array needs an
    // entry for every season index, or the access below throws.
    int seasonPosition = SeasonSettings.getSeasonIndex(season);

    return musicTitles[seasonPosition];
  }

  String[] getMusicTitles() {
    Resources res = context.getResources();

    String resName = "music_" + uid;
    int resId = ImageUtils.getResourceIdOrThrow(context, "array", resName);

    return res.getStringArray(resId);
  }

  String[] getNotes() {
    Resources res = context.getResources();

    String resName = "notes_" + uid;
    int resId = ImageUtils.getResourceIdOrThrow(context, "array", resName);

    return res.getStringArray(resId);
  }

  String getTitle() {
    return getLocalizedText("title");
  }

  String getUid() {
    return uid;
  }
}
