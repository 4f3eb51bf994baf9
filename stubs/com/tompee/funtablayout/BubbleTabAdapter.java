// Stand-in for the FunTabLayout library: the bubble tab adapter's settings.
package com.tompee.funtablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;

/** Settings FunTabLayout builds its tabs from; made with {@link Builder}. */
public class BubbleTabAdapter {

    /** Icon fetcher: icon resource of a page's tab when not selected and when selected. */
    public interface IconFetcher {
        int getIcon(int position);

        int getSelectedIcon(int position);
    }

    final ViewPager viewPager;
    final int paddingLeft;
    final int paddingTop;
    final int paddingRight;
    final int paddingBottom;
    final int textAppearanceRes;
    final int indicatorColor;
    final IconFetcher iconFetcher;
    final int iconDimension;

    private BubbleTabAdapter(Builder builder) {
        viewPager = builder.viewPager;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        textAppearanceRes = builder.textAppearanceRes;
        indicatorColor = builder.indicatorColor;
        iconFetcher = builder.iconFetcher;
        iconDimension = builder.iconDimension;
    }

    /** Builder. */
    public static class Builder {
        private ViewPager viewPager;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int textAppearanceRes;
        private int indicatorColor;
        private IconFetcher iconFetcher;
        private int iconDimension;

        public Builder(Context context) {
        }

        /** Sets the view pager whose pages get tabs. */
        public Builder setViewPager(ViewPager pager) {
            this.viewPager = pager;
            return this;
        }

        /** Sets the tab paddings, in px. */
        public Builder setTabPadding(int left, int top, int right, int bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        /** Sets the style resource of the tab titles' text. */
        public Builder setTabTextAppearance(int textAppearanceRes) {
            this.textAppearanceRes = textAppearanceRes;
            return this;
        }

        /** Sets the indicator colour. */
        public Builder setTabIndicatorColor(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        /** Sets the icon fetcher. */
        public Builder setIconFetcher(IconFetcher iconFetcher) {
            this.iconFetcher = iconFetcher;
            return this;
        }

        /** Sets the icons' width and height, in px. */
        public Builder setIconDimension(int iconDimension) {
            this.iconDimension = iconDimension;
            return this;
        }

        /** Builds the settings. */
        public BubbleTabAdapter build() {
            return new BubbleTabAdapter(this);
        }
    }
}
