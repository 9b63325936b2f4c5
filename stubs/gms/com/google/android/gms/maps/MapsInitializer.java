// Stand-in for Google's maps library: there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {}
}
