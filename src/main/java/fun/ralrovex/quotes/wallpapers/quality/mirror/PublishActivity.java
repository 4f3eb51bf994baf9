/*
 * Hosts four publishing tabs for one excerpt in a ViewPager, under a FunTabLayout that gets its
 * icons from the same fragments. onCreate checks the uid and excerpt extras, falls back to the
 * current season, sets up AppSettings and PaymentManager, and restores the last tab. getFragment
 * creates fragments lazily, caches them in static fields and passes them the intent values as
 * arguments, so page titles, pages and icons share one instance per tab.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.tompee.funtablayout.BubbleTabAdapter;
import com.tompee.funtablayout.FunTabLayout;

import java.lang.reflect.Method;

import timber.log.Timber;

public class PublishActivity extends BaseActivity implements BubbleTabAdapter.IconFetcher {

  private String uid;
  private String season;
  private String excerpt;
  private int excerptMarginTop;

  /**
   * These are static and created only when null, so the activity and arguments given at first
   * creation stay with them for later instances in the same process.
   */
  static PublishFragment backgroundFragment;
  static PublishFragment backgroundAndTextFragment;
  static PublishFragment saveToGalleryFragment;
  static PublishFragment shareFragment;

  private PaymentManager paymentManager;

  private void setupPager(ViewPager viewPager) {

    FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

      @Override
      public int getCount() {
        // The four pages must match the four operation types in getFragment; any other position
        // ends on the error screen.
        return 4;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        Timber.d("FragmentPagerAdapter getPageTitle() position %d", position);
        PublishFragment fragment = getFragment(position);
        if (fragment != null) {
          int titleRes = fragment.getTitleRes();
          return getResources().getString(titleRes);
        }

        return "";
      }

      @Override
      public Fragment getItem(int position) {
        return getFragment(position);
      }
    };
    viewPager.setAdapter(adapter);
  }

  private void initFragment(PublishFragment pf) {
    Timber.d("initFragment() name %s", pf.getKey());

    pf.setActivity(this);

    Bundle args = new Bundle();
    args.putString("uid", uid);
    args.putString("season", season);
    args.putString("excerpt", excerpt);
    args.putInt("excerpt_margin_top", excerptMarginTop);

    pf.setArguments(args);
  }

  /**
   * The tab position is compared with each fragment class's getOperationType, so those values fix
   * the tab order.
   */
  private PublishFragment getFragment(int tabPosition) {
    Timber.d("getItem() position %d", tabPosition);

    PublishFragment pf;

    if (tabPosition == SetBackgroundAndTextFragment.getOperationType()) {
      if (backgroundAndTextFragment == null) {
        backgroundAndTextFragment = new SetBackgroundAndTextFragment();
        initFragment(backgroundAndTextFragment);
      }
      pf = backgroundAndTextFragment;
    } else if (tabPosition == SetBackgroundFragment.getOperationType()) {
      if (backgroundFragment == null) {
        backgroundFragment = new SetBackgroundFragment();
        initFragment(backgroundFragment);
      }
      pf = backgroundFragment;
    } else if (tabPosition == ShareOperation.getOperationType()) {
      if (shareFragment == null) {
        shareFragment = new ShareOperation();
        initFragment(shareFragment);
      }
      pf = shareFragment;
    } else if (tabPosition == SaveToGalleryFragment.getOperationType()) {
      if (saveToGalleryFragment == null) {
        saveToGalleryFragment = new SaveToGalleryFragment();
        initFragment(saveToGalleryFragment);
      }
      pf = saveToGalleryFragment;
    } else {
      FinishActivity.openWithUnknownError2(this, uid, new IllegalArgumentException("Not found a fragment by position."));
      pf = null;
    }

    return pf;
  }

  private int getIconRes(int position) {
    PublishFragment pf = getFragment(position);
    // A position with no fragment falls back to the launcher icon, so the tab still gets a
    // drawable.
    return pf != null ? pf.getDrawableRes() : R.mipmap.ic_launcher;
  }

  @Override
  public int getIcon(int pos) {
    return getIconRes(pos);
  }

  @Override
  public int getSelectedIcon(int pos) {
    return getIconRes(pos);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.publish_activity);

    Intent intent = getIntent();
    uid = intent.getStringExtra("uid");
    Timber.d("onCreate() uid module %s", uid);
    // A missing or empty uid stops setup here, before AppSettings and the pager are touched.
    if (uid == null || uid.isEmpty()) {
      FinishActivity.openWithUnknownError2(this, "", new IllegalArgumentException("Unrecognized a module ID on the publish activity."));
      return;
    }

    season = intent.getStringExtra("season");
    // Without a season extra, the current season is used, and it colors the tab indicator below.
    if (season == null || season.isEmpty()) {
      season = SeasonSettings.getCurrentSeason();
    }

    excerpt = intent.getStringExtra("excerpt");
    if (excerpt == null || excerpt.isEmpty()) {
      FinishActivity.openWithUnknownError2(this, uid,
          new IllegalArgumentException("Unrecognized a string for excerpt on the publish activity."));
      return;
    }

    // The margin defaults to 0 and reaches the fragments through initFragment's arguments.
    excerptMarginTop = intent.getIntExtra("excerpt_margin_top", 0);
    Timber.d("onCreate() excerptMarginTop %d", excerptMarginTop);

    AppSettings settings = AppSettings.getInstance();
    settings.init(this, uid, season);

    paymentManager = PaymentManager.getInstance();
    paymentManager.init2(this, uid);

    android.support.v7.app.ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setElevation(0.0f);
    }

    final ViewPager viewPager = findViewById(R.id.view_pager);
    setupPager(viewPager);

    FunTabLayout tab = findViewById(R.id.tab_layout);

    // All four tabs are visible at once, one per page.
    final int tabVisibleCount = 4;
    tab.setTabVisibleCount(tabVisibleCount);

    final int tabPaddingPx = 38;
    final int colorPrimary = SeasonSettings.getSeasonColor(this, season);

    BubbleTabAdapter.Builder builder = new BubbleTabAdapter.Builder(this);
    builder.setViewPager(viewPager);
    builder.setTabPadding(tabPaddingPx, tabPaddingPx, tabPaddingPx, tabPaddingPx);
    builder.setTabTextAppearance(R.style.PublishTabText);
    builder.setTabIndicatorColor(colorPrimary);
    builder.setIconFetcher(this);
    builder.setIconDimension(64);
    tab.setUpWithAdapter(builder.build());

    // The stored item is passed without animation, so the tab opens directly on the last-used
    // page.
    int currentItem = settings.loadCurrentItem();
    Timber.d("onCreate() currentItem %d", currentItem);
    tab.setCurrentItem(currentItem, false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Allow sharing file:// URIs on API 24+.
      try {
        // Looked up by reflection and invoked on the class, as the method is static; any failure
        // is only logged.
        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
        m.invoke(null);
      } catch (Exception e) {
        Timber.e(e, "onCreate() Can't use a hack for share");
      }
    }
  }

  @Override
  protected void onDestroy() {
    Timber.d("onDestroy()");
    super.onDestroy();
    // Ends the process, which also clears the static fragment cache before the next launch.
    System.exit(0);
  }
}
