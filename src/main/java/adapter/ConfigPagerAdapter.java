/*
 * Serves the wizard pages from a list fixed at construction: the position is the list index and
 * the count is the list's size.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** The pages of the Bluetooth-button wizard, in the order given. */
public class ConfigPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> pages;

    public ConfigPagerAdapter(FragmentManager fragmentManager, List<Fragment> pages) {
        // Only the page on screen reaches resumed and the others stay started, so a page's
        // onResume runs each time it comes into view.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
