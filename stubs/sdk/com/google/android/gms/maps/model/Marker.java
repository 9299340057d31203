// Stand-in for com.google.android.gms.maps.model.Marker (Play services can't run under Robolectric): a marker kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The icon is ignored; Play services redraws the marker with it.
     */
    public void setIcon(BitmapDescriptor descriptor) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return true;
    }
}
