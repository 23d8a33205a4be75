/*
 * Places a TabStrip inside a horizontal scroll view. setViewPager fills the strip from the pager's
 * adapter and registers a listener. As the pager moves, that listener slides the strip's indicator
 * and scrolls the row so the current tab stays in view. Three things are tracked separately: the
 * selected state of the tab views, the indicator position held by the strip, and this view's
 * scroll position. setDistributeEvenly must be called before setViewPager to affect tab widths. A
 * colorizer can be set at any time because the strip redraws when it changes.
 */
package com.pririvel.healthtree.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip of tabs for a ViewPager: one tab per page title. Tapping a tab selects its
 * page, and an indicator under the selected tab follows the pager as it scrolls. Colours come
 * from a TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour under the tab at a position and the colour of the divider after it.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    /**
     * The part of the previous tab, in pixels, left in view when scrolling to any tab except the
     * first at rest.
     */
    private final int mTitleOffset;
    private final TabStrip mTabStrip;
    /**
     * Null until setViewPager is called; onAttachedToWindow checks it before scrolling.
     */
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the tab strip stretch to the full width, which even distribution needs.
        setFillViewport(true);
        // Converts dp to pixels with the display density; 24 dp at density 3 is 72 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * When true every tab gets an equal share of the width; otherwise tabs are as wide as their titles.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setTabColorizer(tabColorizer);
    }

    /**
     * Builds one tab per page of the pager's adapter and keeps the strip in step with the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first means a repeated call rebuilds the tabs instead of appending to them.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            // The pager must already have its adapter, because populateTabStrip reads its count
            // and page titles.
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            if (mDistributeEvenly) {
                // createTabView has already given the view LinearLayout params, so this cast
                // holds. A width of 0 with weight 1 splits the strip equally; for example, two
                // tabs on a 1080 px strip get 540 px each.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.weight = 1;
            }
            // A final copy, so each click listener keeps its own tab's index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Brings the indicator and the selected state in line with the pager's current page, so a
        // page chosen before binding, as ShipAddress may do, shows the right tab.
        int current = mViewPager.getCurrentItem();
        mTabStrip.onViewPagerPageChanged(current, 0f);
        setSelectedTab(current);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // White like the toolbar titles, readable on the dark strip.
        textView.setTextColor(Color.WHITE);

        TypedValue outValue = new TypedValue();
        // Uses the theme's pressed-state background when the theme defines one; otherwise the tab
        // keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }

        // 16 dp on every side, which is 32 px at density 2.
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Marks only the tab at position as selected and clears the rest; a position outside the range
     * clears them all.
     */
    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brings the pager's current tab into view once the layout is attached; nothing happens
        // when no pager is set.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Ignores any index that has no built tab.
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        // positionOffset is in pixels: the part of this tab's width already scrolled past, so the
        // row moves smoothly with the pager.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The first tab at rest scrolls to 0, so the row sits flush left. For example, tab 1 with
        // its left edge at 360 px and a 72 px title offset scrolls to 288.
        if (tabIndex > 0 || positionOffset > 0) {
            // Leaves part of the previous tab in view.
            targetScrollX -= mTitleOffset;
        }
        // HorizontalScrollView keeps the target within its scroll range, so values below 0 or past
        // the end are safe to pass.
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state the pager reported; it starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= mTabStrip.getChildCount()) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // Turns the pager's fraction of a page into pixels of this tab's width: an offset of
            // 0.5 on a 300 px tab gives 150.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled already moves the indicator.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs in every scroll state, so the selected tab changes as soon as the pager reports
            // a new page.
            setSelectedTab(position);
        }
    }

    /**
     * The row of tab views; draws the indicator under the selected tab (sliding towards the next
     * one by the pager's scroll offset) and a divider between neighbouring tabs.
     */
    private static class TabStrip extends LinearLayout {

        /**
         * Thicknesses are in dp and are scaled by density in the constructor. The default colours
         * apply until setTabColorizer replaces them.
         */
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int DIVIDER_THICKNESS_DIPS = 1;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

        private final int mIndicatorThickness;
        private final Paint mIndicatorPaint;
        private final Paint mDividerPaint;
        private int mSelectedPosition;
        private float mSelectionOffset;
        private TabColorizer mTabColorizer;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this call neither the indicator nor
            // the dividers would ever be drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
            mIndicatorPaint = new Paint();
            mDividerPaint = new Paint();
            // The stroke width is the divider line's thickness; 1 dp at density 3 is 3 px.
            mDividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
            mTabColorizer = new TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return DEFAULT_INDICATOR_COLOR;
                }

                @Override
                public int getDividerColor(int position) {
                    return DEFAULT_DIVIDER_COLOR;
                }
            };
        }

        void setTabColorizer(TabColorizer tabColorizer) {
            mTabColorizer = tabColorizer;
            invalidate();
        }

        /**
         * position is the page at the left of the scroll, and positionOffset is its fraction from
         * 0 to 1 toward the next page. invalidate makes onDraw use the new values.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            // Draws nothing before tabs exist or when the stored position points past the last
            // tab.
            if (childCount == 0 || mSelectedPosition >= childCount) {
                return;
            }

            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Moves both edges toward the next tab in proportion to the offset. At offset 0.25,
            // with tab lefts at 0 and 300, left becomes 75. The last tab has no next tab, so this
            // step is skipped for it.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
            }
            mIndicatorPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
            // A band mIndicatorThickness pixels high along the bottom edge.
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);

            // Dividers are half the strip's height and centred vertically: a height of 96 gives a
            // 48 px line from 24 to 72.
            int dividerHeight = height / 2;
            int dividerTop = (height - dividerHeight) / 2;
            // Drawn at the right edge of every tab except the last, so n tabs get n-1 dividers.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mDividerPaint.setColor(mTabColorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), dividerTop, child.getRight(), dividerTop + dividerHeight, mDividerPaint);
            }
        }
    }
}
