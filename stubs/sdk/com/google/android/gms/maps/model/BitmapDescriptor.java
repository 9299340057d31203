// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Play services can't run under Robolectric): an opaque marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
