/*
 * Robolectric tests of the launcher grid: its first page and thumbnails, paging when the last cell
 * comes into view, filters changed during a load, the drawer sections, the exit and rate dialogs,
 * the first-run shortcut, low memory and the place text of a cell. launch starts the activity from
 * the package's launch intent and waits for a first page, and most tests go on from there.
 * MainActivity.items is static, so each test reads the list the grid filled, and filters are set
 * through SelectActivity's static search and isPTZ. Dialogs are read as Robolectric's latest
 * AlertDialog.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppHost {

	/** The launcher as the manifest starts it, once its first page is in. */
	static MainActivity launch() throws InterruptedException {
		// The launch intent comes from the package and must name MainActivity, so the test follows
		// the manifest's launcher entry rather than picking the class itself.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norsano.webcams");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = start(MainActivity.class, intent);
		waitFor(() -> !main.isLoading && MainActivity.items.size() > 0);
		return main;
	}

	/**
	 * Gets a new view for the position; asking for a cell is also what starts its thumbnail load,
	 * which the first test's loop and wait rely on.
	 */
	static View cell(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		return grid.getAdapter().getView(position, null, grid);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric keeps the most recently shown dialog; it is null when none has been shown, as
	 * the rate test asserts.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void gridShowsTheFirstPageWithLikesPlaceAndThumbnails() throws InterruptedException {
		MainActivity main = launch();
		assertEquals(8, MainActivity.items.size());
		View first = cell(main, 0);
		assertEquals("12 Like", text(first, R.id.textViewLike));
		assertEquals("Venice", text(first, R.id.textViewCountry));
		assertEquals("Italy", text(cell(main, 3), R.id.textViewCountry));
		// Each of the eight cells is asked for once so every thumbnail starts loading; the wait
		// then needs all eight drawables.
		for (int i = 0; i < 8; i++) cell(main, i);
		waitFor(() -> MainActivity.items.stream().allMatch(c -> c.thumbnailDrawable != null));
		// A cell built after its thumbnail is in hides the progress bar.
		assertEquals(View.GONE, cell(main, 0).findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void scrollingToTheLastCellLoadsTheNextPage() throws InterruptedException {
		MainActivity main = launch();
		// With pages of 3 the eight cameras come as 3 + 3 + 2, so reaching 8 takes three requests
		// chained by the last-cell rule.
		main.page_length = 3;
		ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Drawer section 0 reloads the grid from the first page, now with the shorter page length.
		drawer.performItemClick(null, 0, 0);
		// each page fits on the screen, so its last cell is shown and asks for the next one
		waitFor(() -> MainActivity.items.size() == 8 && !main.isLoading);
		// Ids 1 to 8 in order show that no page was fetched twice or skipped.
		for (int i = 0; i < 8; i++) assertEquals(i + 1, MainActivity.items.get(i).id);
	}

	@Test
	public void onScrollAsksOncePerVisibleRangeAndOnlyAtTheEnd() throws InterruptedException {
		MainActivity main = launch();
		// The grid's own listener is removed so only the onScroll calls below can start a load.
		main.gridView.setOnScrollListener(null);
		// Arguments are first visible, visible count and total: cells 0 to 3 of 8 stop short of
		// the end, so nothing loads; cells 4 to 7 reach it.
		main.onScroll(null, 0, 4, 8);
		assertFalse(main.isLoading);
		main.onScroll(null, 4, 4, 8);
		assertTrue(main.isLoading);
		waitFor(() -> !main.isLoading);
		// The same range again starts nothing, since its load was already made.
		main.onScroll(null, 4, 4, 8);
		assertFalse(main.isLoading);
	}

	@Test
	public void aFilterChangedWhileAPageLoadsIsFetchedAfterIt() throws InterruptedException {
		MainActivity main = launch();
		main.gridView.setOnScrollListener(null);
		main.onScroll(null, 4, 4, 8);
		assertTrue(main.isLoading);
		SelectActivity.search = "oslo";
		// The pause and resume mirror a return from the filters screen, which is when the grid
		// picks up a changed search.
		controllers.get(0).pause().resume();
		waitFor(() -> !main.isLoading && MainActivity.items.size() == 1);
		// The new search is applied after the running page ends, leaving the single match, camera
		// 5.
		assertEquals(5, MainActivity.items.get(0).id);
	}

	@Test
	public void eachDrawerSectionDoesItsPart() throws InterruptedException {
		MainActivity main = launch();
		ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		Class<?>[] screens = { SelectActivity.class, MapActivity.class, SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Drawer positions 1 to 3 start the filters, map and settings screens in that order;
			// position 4 asks to exit.
			drawer.performItemClick(null, i + 1, i + 1);
			idle();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		drawer.performItemClick(null, 4, 4);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(main.getString(R.string.message_exit), message(dialog()));
		dialog().dismiss();
		SelectActivity.search = "oslo";
		SelectActivity.isPTZ = true;
		Camera shown = MainActivity.items.get(0);
		// Section 0 clears the search and PTZ filters and reloads; a new first object shows the
		// list was rebuilt rather than kept.
		drawer.performItemClick(null, 0, 0);
		waitFor(() -> !main.isLoading && MainActivity.items.size() == 8 && MainActivity.items.get(0) != shown);
		assertEquals("", SelectActivity.search);
		assertFalse(SelectActivity.isPTZ);
	}

	@Test
	public void backAsksBeforeLeaving() throws InterruptedException {
		MainActivity main = launch();
		main.onBackPressed();
		AlertDialog ask = dialog();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.message_exit), message(ask));
		// The negative button only closes the dialog; the activity keeps running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aFailedRequestShowsTheConnectionDialog() throws InterruptedException {
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		// A trust store file that does not exist makes the HTTPS request fail, which must bring up
		// the connection dialog; the old value is put back in finally so later tests can connect.
		System.setProperty("javax.net.ssl.trustStore", "target/no-such-store.p12");
		try {
			MainActivity main = start(MainActivity.class, null);
			waitFor(() -> dialog() != null && dialog().isShowing());
			assertEquals(main.getString(R.string.connection_message), message(dialog()));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
		}
	}

	@Test
	public void lowMemoryDropsTheThumbnails() throws InterruptedException {
		MainActivity main = launch();
		cell(main, 0);
		waitFor(() -> MainActivity.items.get(0).thumbnailDrawable != null);
		// Low memory drops every thumbnail and clears each loading flag.
		main.onLowMemory();
		for (Camera camera : MainActivity.items) {
			assertNull(camera.thumbnailDrawable);
			assertFalse(camera.isLoadingThumbnail);
		}
	}

	@Test
	public void theFifthLaunchAsksToRateAndRateOpensTheStorePage() throws InterruptedException {
		// Four starts show no dialog; the launch count carries over between instances, so the
		// fifth start asks for a rating.
		for (int i = 1; i < 5; i++) start(MainActivity.class, null);
		assertNull(dialog());
		MainActivity main = launch();
		AlertDialog ask = dialog();
		assertEquals(main.getString(R.string.rate_message), message(ask));
		// The positive button opens the app's store page through a market: link.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.norsano.webcams", store.getDataString());
	}

	@Test
	public void theFirstRunShortcutIsSentOnce() throws InterruptedException {
		start(MainActivity.class, null);
		// Two starts must send the INSTALL_SHORTCUT broadcast only once, and its shortcut intent
		// must open MainActivity.
		start(MainActivity.class, null);
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) sent.add(intent);
		assertEquals(1, sent.size());
		assertEquals(MainActivity.class.getName(), ((Intent) sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}

	@Test
	public void aCellShowsTheCityOverTheCountryAndClearsARecycledCell() throws InterruptedException {
		MainActivity main = launch();
		List<Camera> cameras = new ArrayList<Camera>();
		// Each pair is country then city: a non-empty city is shown over the country, and an empty
		// country with a null city gives empty text.
		for (String[] place : new String[][] { { "Norway", "Oslo" }, { "Norway", "" }, { "", null } }) {
			Camera camera = new Camera();
			camera.country = place[0];
			camera.city = place[1];
			camera.thumbnailDrawable = new ColorDrawable();
			cameras.add(camera);
		}
		GridAdapter adapter = new GridAdapter(main, cameras);
		View view = adapter.getView(0, null, null);
		assertEquals("Oslo", text(view, R.id.textViewCountry));
		// Handing the first view back as the recycled view checks that each call overwrites the
		// place text, down to clearing it for the third camera.
		assertEquals("Norway", text(adapter.getView(1, view, null), R.id.textViewCountry));
		assertEquals("", text(adapter.getView(2, view, null), R.id.textViewCountry));
	}
}
