// Stand-in for Google's maps library: a marker icon, which is never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
