/*
 * Robolectric tests of the filter screen seen from the grid: choose opens it from drawer position
 * 1, fills in all five fields, presses select and returns, and the grid's items show what was
 * loaded. The grid is paused while the filters are open and resumed after, and the tests expect a
 * reload on that resume only when a filter changed.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SelectActivityTest extends AppHost {

	/** Opens the filters from the drawer, lets the choice be made, and returns to the grid. */
	static void choose(ActivityController<MainActivity> grid, String search, int country, int category, boolean ptz, boolean likes) throws InterruptedException {
		MainActivity main = grid.get();
		((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 1, 1);
		idle();
		grid.pause();
		SelectActivity select = next(main, SelectActivity.class);
		((EditText) select.findViewById(R.id.searchEditText)).setText(search);
		((Spinner) select.findViewById(R.id.countrySpinner)).setSelection(country);
		((Spinner) select.findViewById(R.id.categorySpinner)).setSelection(category);
		((CheckBox) select.findViewById(R.id.ptzCheckBox)).setChecked(ptz);
		((CheckBox) select.findViewById(R.id.likeCheckBox)).setChecked(likes);
		// Every field is set on each call, so a choice also resets the filters of the one before.
		select.findViewById(R.id.selectButton).performClick();
		grid.resume();
		waitFor(() -> !main.isLoading);
	}

	static List<Integer> shown() {
		return MainActivity.items.stream().map(c -> c.id).collect(Collectors.toList());
	}

	@Test
	public void theGridReloadsWithTheChosenFilters() throws InterruptedException {
		ActivityController<MainActivity> grid = build(MainActivity.class, null).setup();
		waitFor(() -> MainActivity.items.size() == 8);
		choose(grid, "venice", 0, 0, false, false);
		assertEquals(List.of(1, 2, 3), shown());
		// Country position 2 with PTZ leaves only camera 5; category position 3 gives cameras 3, 6
		// and 7.
		choose(grid, "", 2, 0, true, false);
		assertEquals(List.of(5), shown());
		choose(grid, "", 0, 3, false, false);
		assertEquals(List.of(3, 6, 7), shown());
		CameraActivity camera = start(CameraActivity.class, new Intent().putExtra("camera_id", 8));
		waitFor(() -> camera.isCamData);
		// The like button is pressed only when camera 8 is not liked yet, so it is liked either
		// way before the likes filter is chosen.
		if (!CameraActivity.camera.isLike) {
			camera.likeButton.performClick();
			waitFor(() -> CameraActivity.camera.isLike);
		}
		choose(grid, "", 0, 0, false, true);
		assertEquals(List.of(8), shown());
	}

	@Test
	public void returningWithUnchangedFiltersDoesNotReload() throws InterruptedException {
		ActivityController<MainActivity> grid = build(MainActivity.class, null).setup();
		waitFor(() -> MainActivity.items.size() == 8);
		Camera first = MainActivity.items.get(0);
		choose(grid, "", 0, 0, false, false);
		assertFalse(grid.get().isLoading);
		// The same first object shows the list was kept, not reloaded.
		assertSame(first, MainActivity.items.get(0));
	}
}
