// Stand-in for Google's maps library: what a new marker looks like; only its position is used.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { return this; }
    public LatLng getPosition() { return position; }
}
