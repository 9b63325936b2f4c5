// Stand-in for Google's maps library: map controls, of which there are none.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
}
