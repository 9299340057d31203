/*
 * Builds a ViewPager with three empty fragment pages next to a SlidingTabLayout and checks that
 * the strip mirrors the pager. There is one titled tab per page. The current tab is white and the
 * others translucent white. A tap on a tab moves the pager to its page.
 */
package com.renvatro.android.smartpanicsNG.features.common.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fragment.EmptyFragment;

/** The tab strip of a ViewPager, with empty pages. */
@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void oneTabPerPageAndATapSelectsItsPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // FragmentPagerAdapter adds its fragments into the pager by view id, so the pager is given
        // one.
        pager.setId(android.R.id.list);
        SlidingTabLayout tabs = new SlidingTabLayout(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabs);
        root.addView(pager);
        activity.setContentView(root);
        pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override public Fragment getItem(int position) { return EmptyFragment.newInstance(); }
            @Override public int getCount() { return 3; }
            @Override public CharSequence getPageTitle(int position) { return "Page " + position; }
        });
        tabs.setViewPager(pager);
        // Binding twice and still expecting three tabs below shows the strip is rebuilt, not
        // appended to.
        tabs.setViewPager(pager);
        // Idling lets the adapter's fragment transactions and any posted layout work run before
        // the strip is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The tab layout's first child is the strip, with one view per tab in page order.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Page 2", ((TextView) strip.getChildAt(2)).getText().toString());

        assertEquals(Color.WHITE, ((TextView) strip.getChildAt(0)).getCurrentTextColor());
        // 0xBBFFFFFF is white with alpha 0xBB, the colour of a tab that is not selected.
        assertEquals(0xBBFFFFFF, ((TextView) strip.getChildAt(2)).getCurrentTextColor());

        // The pager only shows page 2 after the looper has run the tap's work.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.getFragments().get(0) instanceof EmptyFragment);
    }
}
