// Stand-in for Google's maps library: keeps a camera and the added markers; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    private final MapView view;
    private final UiSettings ui = new UiSettings();
    private OnCameraChangeListener cameraListener;
    OnMarkerClickListener markerListener;
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(45, 10);
    float zoom = 4;

    GoogleMap(MapView view) { this.view = view; }

    public UiSettings getUiSettings() { return ui; }
    /**
     * Does nothing here, unlike the Maps library, which shows the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {}
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void clear() { markers.clear(); }

    /**
     * Keeps only the options' position; the library also applies title, icon and the other
     * options.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options.getPosition());
        markers.add(m);
        return m;
    }

    public Projection getProjection() { return new Projection(target, zoom, view.getWidth(), view.getHeight()); }

    void cameraChanged() {
        if (cameraListener != null) cameraListener.onCameraChange(new CameraPosition(target, zoom));
    }
}
