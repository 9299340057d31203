/*
 * Wraps ViewPager so that one flag gates all touch handling: while the flag is false, no touch
 * reaches the pager's own handling, so pages change only through calls such as setCurrentItem.
 */
package com.renvatro.android.smartpanicsNG.features.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The home tab pager: swiping between pages works only while the list tabs are enabled. */
public class CustomSwipeViewPager extends ViewPager {
    private boolean listTabsEnabled = true;

    public CustomSwipeViewPager(Context context) {
        super(context);
    }

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListTabsEnabled(boolean enabled) {
        this.listTabsEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits before super, so a disabled pager never starts a drag and the gesture
        // stays with its children.
        return listTabsEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return listTabsEnabled && super.onTouchEvent(event);
    }
}
