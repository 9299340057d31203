/*
 * Shows a horizontally scrolling tab bar that mirrors a ViewPager. setViewPager clears the inner
 * strip, installs its own page listener on the pager and builds one tab per adapter page. While
 * pages move, InternalPageChangeListener shifts the strip's indicator, scrolls the bar so the
 * current tab sits titleOffset pixels from the left edge, and forwards each event to the listener
 * given through setOnPageChangeListener. Tapping a tab looks up its index among the strip's
 * children and selects that page. Colour setters pass straight through to the strip, and setFixed
 * only affects tabs built by a later setViewPager call.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * When true, populateTabStrip gives every tab an equal share of the width instead of its
     * natural width.
     */
    private boolean fixed = false;
    /**
     * 24dp in pixels; at density 2.0 this is 48 px. scrollToTab subtracts it so part of the
     * previous tab stays visible.
     */
    private int titleOffset;
    /**
     * Zero means no custom tab layout, and populateTabStrip falls back to createDefaultTabView.
     */
    private int tabLayoutResId;
    private int tabTitleResId;

    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The bar is moved by code through scrollToTab, so no scrollbar is drawn.
        setHorizontalScrollBarEnabled(false);

        // Stretches the strip to the full width when the tabs are narrower than the view, which
        // the equal weights of fixed mode need.
        setFillViewport(true);
        this.titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);

        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Scrolls to the pager's current page once attached, so the bar matches a page that was
        // selected before this view joined the window.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public void setCustomTabColorizer(CustomTabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * The pager's own listener slot is taken by InternalPageChangeListener, so outside code gets
     * page events through this field instead.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }


    private ViewPager viewPager;


    public void setViewPager(ViewPager viewPager) {
        // Clears the old tabs first, so calling this again does not duplicate them; passing null
        // leaves the bar empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener already set on the pager this way; callers should use
            // setOnPageChangeListener here to get page events.
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    @SuppressLint("NewApi")
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setBackgroundDrawable(RenvaTroApplication.getInstance().getResources().getDrawable(R.drawable.translucid_tab_background));
        textView.setAllCaps(true);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    /**
     * Needs a non-null viewPager with an adapter set; one title comes from getPageTitle for each
     * page index. A single click listener is shared by all tabs.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final SlidingTabLayout.TabClickListener tabClickListener = new SlidingTabLayout.TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip,
                        false);
                // The custom layout must contain a TextView with tabTitleResId or itself be a
                // TextView, since the title is set on it below.
                tabTitleView = tabView.findViewById(tabTitleResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // The default view, or a custom layout whose root is a TextView, serves as its own
            // title view.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            if (fixed) {
                // Width 0 with weight 1 makes the strip divide its width evenly among all tabs.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,  1f);
                tabView.setLayoutParams(layoutParams);
                tabTitleView.setGravity(Gravity.CENTER);
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Records the last drag state, so onPageSelected can tell a settled selection from one
         * made during a drag or settle.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Positions outside the current tabs are ignored, for example while the strip is still
            // being rebuilt.
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                // No tab at this position, nothing to do
                return;
            }

            tabStrip.updateIndicatorPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Adds the dragged fraction of the current tab's width: at position 1 with offset 0.5
            // and a 200 px tab, the bar scrolls 100 px past tab 1's left edge.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle onPageScrolled already moves the indicator, so only a
            // selection made while idle snaps it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.updateIndicatorPosition(position, 0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped tab by identity among the strip's children; its index is the page
            // index, because tabs are added in adapter order.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Supplies per-position indicator and divider colours; it is handed to the strip through
     * setCustomTabColorizer.
     */
    public interface CustomTabColorizer {

        int getIndicatorColor(int position);


        int getDividerColor(int position);

    }

    /**
     * Scrolls so tab tabIndex, plus positionOffset pixels, lines up with the left edge, less
     * titleOffset, then recolours every tab's text.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {

        final int tabStripChildCount = tabStrip.getChildCount();

        // Out-of-range indices and an empty strip do nothing, including no recolouring.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {

            return;

        }

        View selectedChild = tabStrip.getChildAt(tabIndex);

        if (selectedChild != null) {

            int targetScrollX = selectedChild.getLeft() + positionOffset;



            // Tab 0 at rest stays flush at scroll 0; in any other case, for example tab 2 with
            // left 300 and titleOffset 48, the bar scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {

                // If we're not at the first child and are mid-scroll, make sure we obey the offset

                targetScrollX -= titleOffset;

            }



            scrollTo(targetScrollX, 0);

        }

        // The selected tab gets opaque white text and the others white at alpha 0xBB; each child
        // is cast to TextView.
        for (int i = 0; i < tabStripChildCount; i++) {

            TextView tabText = (TextView) tabStrip.getChildAt(i);

            if (tabText != null) {

                if (i == tabIndex) {

                    tabText.setTextColor(Color.WHITE);

                } else {

                    tabText.setTextColor(0xBBFFFFFF);

                }

            }

        }

    }
}
