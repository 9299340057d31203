/*
 * Supplies the four tabs for one vehicle: map, events, details and geofences. Each tab's title
 * comes from localized strings, and getItem builds a new fragment for each position.
 * setPrimaryItem records the fragment the pager reports as primary, so the host can reach it
 * through getCurrentFragment. The tab count, the titles array and the getItem cases all cover
 * positions 0 to 3.
 */
package app.vehicle.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;

import app.geofence.GeofenceListFragment;

import events.EventsFragment;

public class VehiclePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must equal the length of titles and the number of getItem cases; a larger value would index
     * past titles.
     */
    final int pageCount = 4;
    protected MobileDevice vehicle;
    Context context;
    /**
     * Indexed directly by position, so a position outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in getPageTitle.
     */
    private String[] titles; //Tabs
    private Fragment currentFragment;

    public VehiclePagerAdapter(MobileDevice vehicle, FragmentManager fm, Context context) {

        super(fm);
        this.context = context;

        //Título de cada tab
        titles = new String[]{
                context.getString(R.string.map),
                context.getString(R.string.events),
                context.getString(R.string.details_android).toUpperCase(),
                context.getString(R.string.geofences)
        };

        this.vehicle = vehicle;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment passed in before delegating, so getCurrentFragment returns null
        // until setPrimaryItem has run once.
        if (getCurrentFragment() != object) {
            // The check compares identity, and the value is replaced only when the pager passes a
            // different object.
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; FragmentStatePagerAdapter calls this when it needs to
        // create the page. A position outside 0 to 3 falls through and returns null.
        switch (position) {
            case 0:
                return MapFragment.newInstance(vehicle);
            case 1:
                // The events tab receives the vehicle's account id as a string, not the vehicle
                // itself.
                return EventsFragment.newInstance(String.valueOf(vehicle.getCuentaId()));
            case 2:
                return VehicleDetailFragment.newInstance(vehicle);
            case 3:
                return GeofenceListFragment.newPetInstance(vehicle, false);
        }
        return null;

    }


    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
