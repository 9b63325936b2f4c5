/*
 * Robolectric tests of the camera map, driven by touches on its map view: a move of more than 8
 * pixels between down and up is a drag that shifts the target against the finger and reports a
 * camera change on release, and a touch without one is a tap that clicks the nearest marker within
 * 24 pixels. A camera change makes the activity load the cameras of the visible box into the
 * static MapActivity.items and, for merged groups, MapActivity.marker_items.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MapActivityTest extends AppHost {

	/** The map as drawer section 3 opens it, once the visible box is in. */
	static MapActivity open() throws InterruptedException {
		MainActivity main = MainActivityTest.launch();
		((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 2, 2);
		idle();
		MapActivity map = next(main, MapActivity.class);
		// The first layout of the map view reports a camera change, and the bar hides once that
		// first box is in.
		waitFor(() -> map.progressBar.getVisibility() == View.GONE);
		return map;
	}

	static void touch(MapActivity map, float fromX, float fromY, float toX, float toY) {
		MapView view = (MapView) map.findViewById(R.id.mapView);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// The move is sent only when the end point differs, so equal points make a tap.
		if (fromX != toX || fromY != toY) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	static void tap(MapActivity map, double latitude, double longitude) {
		// Uses the map's current projection, so the tap lands on the marker drawn for that
		// position.
		Point at = map.map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
		touch(map, at.x, at.y, at.x, at.y);
	}

	@Test
	public void theVisibleBoxComesBackAsMarkersAndCirclesAndAMarkerOpensItsCamera() throws InterruptedException {
		MapActivity map = open();
		// the three Venice cameras merge into one circle; Amalfi stands alone
		assertEquals(1, MapActivity.items.size());
		assertEquals(4, MapActivity.items.get(0).id);
		assertEquals(1, MapActivity.marker_items.size());
		assertEquals(3, MapActivity.marker_items.get(0).count);
		tap(map, MapActivity.items.get(0).latitude, MapActivity.items.get(0).longitude);
		Intent opened = shadowOf(map).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(4, opened.getIntExtra("camera_id", 0));
		// a drag to the north brings Norway into the box
		touch(map, 160, 100, 160, 300);
		waitFor(() -> MapActivity.items.stream().anyMatch(c -> c.id == 5 || c.id == 6));
	}

	@Test
	public void aMoveWhileTheLastBoxIsStillLoadingLoadsTheNewBox() throws InterruptedException {
		MapActivity map = open();
		touch(map, 160, 100, 160, 300);
		// its request is under way once the bar shows
		for (long end = System.currentTimeMillis() + 15000; map.progressBar.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) idle();
		// Dragging back while that request runs must still load the new box, which holds camera 4
		// again.
		touch(map, 160, 300, 160, 100);
		waitFor(() -> MapActivity.items.stream().anyMatch(c -> c.id == 4));
	}

	static void reply(MapActivity map, String json) {
		Message message = Message.obtain();
		message.obj = json;
		// Handled on the test thread, so the parsing is tested with no request made.
		map.handler.handleMessage(message);
	}

	@Test
	public void theHandlerKeepsTheCamerasBeforeABadItemAndDrawsThem() throws InterruptedException {
		MapActivity map = open();
		// Map and lists are emptied first, so only what this reply adds is there.
		map.map.clear();
		MapActivity.items.clear();
		MapActivity.marker_items.clear();
		reply(map, "{\"items\":[{\"id\":7,\"name\":\"a\",\"country\":\"b\",\"city\":\"c\",\"latitude\":44,\"longitude\":11,\"thumbnail\":\"t\"},{\"id\":8}],\"marker_items\":[]}");
		// Item 8 has nothing but its id; camera 7 before it is kept, and a tap at its position
		// opens it through its marker.
		assertEquals(1, MapActivity.items.size());
		tap(map, 44, 11);
		assertEquals(7, shadowOf(map).getNextStartedActivity().getIntExtra("camera_id", 0));
	}

	@Test
	public void aClusterMarkerOpensNothing() throws InterruptedException {
		MapActivity map = open();
		MarkerItem cluster = MapActivity.marker_items.get(0);
		// Tapping the cluster's own position starts no activity.
		tap(map, cluster.latitude, cluster.longitude);
		assertNull(shadowOf(map).getNextStartedActivity());
	}
}
