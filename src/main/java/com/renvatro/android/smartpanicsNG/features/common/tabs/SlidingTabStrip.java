/*
 * The owner passes the page position and swipe offset through updateIndicatorPosition and sets the
 * colors. Each setter invalidates the view so onDraw repaints. Colors come from the custom
 * colorizer when one is set, otherwise from arrays cycled by position, and setting either array
 * drops the colorizer. onDraw paints one bar along the bottom and a short divider at the right
 * edge of every tab except the last.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws the selected-tab indicator under the tab
 * at the current position (blended towards the next one while a swipe is in progress) and a
 * divider between tabs.
 */
class SlidingTabStrip extends LinearLayout {

    private final int indicatorHeight;
    private final int dividerWidth;
    private final Paint paint = new Paint();

    private SlidingTabLayout.CustomTabColorizer customTabColorizer;
    private int[] indicatorColors = {0xFF33B5E5};
    private int[] dividerColors = {0x20FFFFFF};

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // As a ViewGroup, LinearLayout skips onDraw by default; without this call neither the
        // indicator nor the dividers would paint.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0 the bar is 6 px tall and the divider 2 px wide.
        // Below density 1, the max keeps the divider at least 1 px wide.
        indicatorHeight = (int) (3 * density);
        dividerWidth = Math.max(1, (int) density);
    }

    void setCustomTabColorizer(SlidingTabLayout.CustomTabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        dividerColors = colors;
        invalidate();
    }

    void updateIndicatorPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private int indicatorColor(int position) {
        // The modulo cycles through the array: with two colors, position 3 uses index 1.
        return customTabColorizer != null ? customTabColorizer.getIndicatorColor(position)
                : indicatorColors[position % indicatorColors.length];
    }

    private int dividerColor(int position) {
        return customTabColorizer != null ? customTabColorizer.getDividerColor(position)
                : dividerColors[position % dividerColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int count = getChildCount();
        if (count > 0 && selectedPosition < count) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear interpolation: at offset 0.25, with the current tab spanning 0 to 100 and
                // the next 100 to 250, left becomes 25 and right 137.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                // blend weights its first color by the offset, so the next tab's color grows from
                // none to full as the swipe completes. Color.rgb makes the result opaque.
                color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        }
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            paint.setColor(dividerColor(i));
            // Dividers span the middle half of the height: on a strip 48 px tall, they run from 12
            // to 36.
            canvas.drawRect(child.getRight(), height / 4f, child.getRight() + dividerWidth, height * 3 / 4f, paint);
        }
    }

    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }
}
