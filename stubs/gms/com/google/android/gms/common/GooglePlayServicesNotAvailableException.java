// Stand-in for Google Play services: the error MapsInitializer may declare; never thrown here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {}
