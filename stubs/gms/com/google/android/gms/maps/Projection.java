// Stand-in for Google's maps library: Web Mercator between the map's camera and view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final double world, cx, cy;
    private final int w, h;

    Projection(LatLng target, float zoom, int w, int h) {
        world = 256 * Math.pow(2, zoom);
        this.w = w;
        this.h = h;
        cx = x(target.longitude);
        cy = y(target.latitude);
    }

    private double x(double lng) { return (lng + 180) / 360 * world; }

    private double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    /** The point at view pixel (px, py); the camera target is at the view's centre. */
    LatLng at(double px, double py) {
        double x = cx + px - w / 2.0, y = cy + py - h / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
    }

    public Point toScreenLocation(LatLng p) {
        double dx = x(p.longitude) - cx;
        if (dx > world / 2) dx -= world; else if (dx < -world / 2) dx += world;
        return new Point((int) Math.round(dx + w / 2.0), (int) Math.round(y(p.latitude) - cy + h / 2.0));
    }

    public VisibleRegion getVisibleRegion() { return new VisibleRegion(at(0, h), at(w, h), at(0, 0), at(w, 0)); }
}
