// Stand-in for the FunTabLayout library: a scrollable row of icon-and-title tabs for a ViewPager.
package com.tompee.funtablayout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager: icon, title and, under the selected tab, an indicator bar.
 * Tapping a tab shows its page; a page change selects its tab.
 */
public class FunTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_HEIGHT_DP = 3;

    private final LinearLayout tabStrip;
    private int tabVisibleCount;
    private BubbleTabAdapter adapter;
    private ViewPager pager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public FunTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Tabs share the view's width: once measured, each tab is at least width / count wide. */
    public void setTabVisibleCount(int count) {
        tabVisibleCount = count;
        requestLayout();
    }

    /** Builds one tab per page of the adapter's ViewPager. */
    public void setUpWithAdapter(BubbleTabAdapter adapter) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        this.adapter = adapter;
        this.pager = adapter.viewPager;
        tabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        PagerAdapter pagerAdapter = pager.getAdapter();
        int count = pagerAdapter == null ? 0 : pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            tabStrip.addView(createTab(i, pagerAdapter.getPageTitle(i)),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(pageListener);
        updateTabs(pager.getCurrentItem());
    }

    /** Selects the tab at {@code position} and shows its page. */
    public void setCurrentItem(int position, boolean smooth) {
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(position, smooth);
        updateTabs(pager.getCurrentItem());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (tabVisibleCount > 0 && width > 0) {
            int tabWidth = width / tabVisibleCount;
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setMinimumWidth(tabWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private View createTab(final int position, CharSequence title) {
        Context context = getContext();

        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (pager != null) {
                pager.setCurrentItem(position, true);
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(adapter.paddingLeft, adapter.paddingTop,
                adapter.paddingRight, adapter.paddingBottom);

        ImageView icon = new ImageView(context);
        content.addView(icon, new LinearLayout.LayoutParams(adapter.iconDimension,
                adapter.iconDimension));

        TextView text = new TextView(context);
        if (adapter.textAppearanceRes != 0) {
            TextViewCompat.setTextAppearance(text, adapter.textAppearanceRes);
        }
        text.setGravity(Gravity.CENTER);
        text.setText(title);
        content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tab.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        View indicator = new View(context);
        indicator.setBackgroundColor(adapter.indicatorColor);
        indicator.setVisibility(View.INVISIBLE);
        tab.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(INDICATOR_HEIGHT_DP)));

        return tab;
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabStrip.getChildAt(i);
            LinearLayout content = (LinearLayout) tab.getChildAt(0);
            ImageView icon = (ImageView) content.getChildAt(0);
            View indicator = tab.getChildAt(1);
            boolean isSelected = i == selected;

            int iconRes = 0;
            if (adapter != null && adapter.iconFetcher != null) {
                iconRes = isSelected ? adapter.iconFetcher.getSelectedIcon(i)
                        : adapter.iconFetcher.getIcon(i);
            }
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
            } else {
                icon.setImageDrawable(null);
            }
            indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            tab.setSelected(isSelected);
        }
        scrollToTab(selected);
    }

    /** Scrolls so the selected tab is in view (once laid out). */
    private void scrollToTab(int position) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View tab = tabStrip.getChildAt(position);
        int left = tab.getLeft();
        int right = tab.getRight();
        int width = getWidth();
        if (width == 0 || right == 0) {
            return;
        }
        if (left < getScrollX()) {
            scrollTo(left, 0);
        } else if (right > getScrollX() + width) {
            scrollTo(right - width, 0);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
