// Stand-in for the FunTabLayout library: the tab adapter's settings (obfuscated names kept).
package com.tompee.funtablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;

/** Settings FunTabLayout builds its tabs from; made with {@link b_3}. */
public class b_2 {

    /** Icon fetcher: icon resource of a page's tab when selected ({@code a}) or not ({@code b}). */
    public interface c_2 {
        int a(int position);

        int b(int position);
    }

    final ViewPager viewPager;
    final int paddingLeft;
    final int paddingTop;
    final int paddingRight;
    final int paddingBottom;
    final int textAppearanceRes;
    final int indicatorColor;
    final c_2 iconFetcher;
    final int tabHeightDp;

    private b_2(b_3 builder) {
        viewPager = builder.viewPager;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        textAppearanceRes = builder.textAppearanceRes;
        indicatorColor = builder.indicatorColor;
        iconFetcher = builder.iconFetcher;
        tabHeightDp = builder.tabHeightDp;
    }

    /** Builder. */
    public static class b_3 {
        private ViewPager viewPager;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int textAppearanceRes;
        private int indicatorColor;
        private c_2 iconFetcher;
        private int tabHeightDp;

        public b_3(Context context) {
        }

        /** Sets the view pager whose pages get tabs. */
        public b_3 a_8(ViewPager pager) {
            this.viewPager = pager;
            return this;
        }

        /** Sets the tab paddings, in px. */
        public b_3 a_7(int left, int top, int right, int bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        /** Sets the style resource of the tab titles' text. */
        public b_3 b_5(int textAppearanceRes) {
            this.textAppearanceRes = textAppearanceRes;
            return this;
        }

        /** Sets the indicator colour. */
        public b_3 a_6(int indicatorColor) {
            this.indicatorColor = indicatorColor;
            return this;
        }

        /** Sets the icon fetcher. */
        public b_3 a(c_2 iconFetcher) {
            this.iconFetcher = iconFetcher;
            return this;
        }

        /** Sets the tab height, in dp. */
        public b_3 c(int tabHeightDp) {
            this.tabHeightDp = tabHeightDp;
            return this;
        }

        /** Builds the settings. */
        public b_2 c() {
            return new b_2(this);
        }
    }
}
