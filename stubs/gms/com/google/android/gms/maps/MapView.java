// Stand-in for Google's maps library: a blank view holding a GoogleMap; it draws no map but
// reports its first layout and drags as camera changes and taps near markers as marker clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private static final float SLOP = 8, HIT = 24;
    private final GoogleMap map = new GoogleMap(this);
    private float downX, downY, lastX, lastY;
    private boolean dragging, laidOut;

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void onCreate(Bundle state) {}
    public GoogleMap getMap() { return map; }
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle out) {}

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (!laidOut && w > 0 && h > 0) {
            laidOut = true;
            map.cameraChanged();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging && Math.hypot(x - downX, y - downY) > SLOP) dragging = true;
                if (dragging) {
                    // The point under the finger stays under it: the target moves against the drag.
                    map.target = map.getProjection().at(getWidth() / 2.0 - (x - lastX), getHeight() / 2.0 - (y - lastY));
                    lastX = x;
                    lastY = y;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (dragging) map.cameraChanged(); else tap(downX, downY);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.cameraChanged();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(e);
    }

    /** Clicks the marker nearest to (x, y) within HIT pixels, if any. */
    private void tap(float x, float y) {
        Projection p = map.getProjection();
        Marker best = null;
        double bestD = HIT;
        for (Marker m : map.markers) {
            Point s = p.toScreenLocation(m.getPosition());
            double d = Math.hypot(s.x - x, s.y - y);
            if (d <= bestD) { bestD = d; best = m; }
        }
        if (best != null && map.markerListener != null) map.markerListener.onMarkerClick(best);
    }
}
