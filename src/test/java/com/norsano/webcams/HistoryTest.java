/*
 * Robolectric tests of the past-hours screen and its image viewer, for the camera in the first
 * grid cell or for a camera whose 24 hourly image addresses a test fills in by reflection.
 * HistoryActivity.items and HistoryViewActivity.pos are static, so a test reads the list the
 * screen built and sets the viewer's position before starting it. Every expectation is derived
 * from the UTC hour read at run time, so the assertions hold at any hour. pollEnds checks that the
 * viewer's Timer threads end.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class HistoryTest extends AppHost {

	/** The past hours of the camera in the first grid cell, the one with history, once their images are in. */
	static HistoryActivity history() throws InterruptedException {
		CameraActivity camera = CameraActivityTest.open(0);
		assertEquals(View.VISIBLE, camera.historyButton.getVisibility());
		camera.historyButton.performClick();
		HistoryActivity history = next(camera, HistoryActivity.class);
		// Waits until no item is still fetching its thumbnail, so callers see each item's final
		// drawable or null.
		waitFor(() -> HistoryActivity.items.stream().allMatch(h -> !h.isLoadingThumbnail));
		return history;
	}

	/**
	 * Builds a fresh view for the position from the grid's adapter, with no view to reuse; the
	 * tests read its text or click it.
	 */
	static View cell(HistoryActivity history, int position) {
		GridView grid = (GridView) history.findViewById(R.id.gridView);
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void historyListsThePastHoursWithImagesNewestFirst() throws InterruptedException {
		HistoryActivity history = history();
		int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// the server has every hour but 2 and 9; the current hour is never listed
		int expected = 23 - (hour == 2 || hour == 9 ? 1 : 2);
		assertEquals(expected, HistoryActivity.items.size());
		for (HistoryActivity.History item : HistoryActivity.items) {
			assertNotNull(item.thumbnailDrawable);
			// An item's utc is the current hour minus its age, wrapped: at hour 1, an item 3 hours
			// ago has (1 - 3 + 24) % 24 = 22.
			assertEquals((hour - item.houres_ago + 24) % 24, item.utc);
		}
		View cell = cell(history, 0);
		assertEquals(HistoryActivity.items.get(0).houres_ago + " hours ago", ((TextView) cell.findViewById(R.id.textView)).getText().toString());
		// Clicking the third cell records index 2 in the viewer's static pos.
		cell(history, 2).performClick();
		assertEquals(2, HistoryViewActivity.pos);
		next(history, HistoryViewActivity.class);
	}

	@Test
	public void theViewerShowsAnHourWrapsAroundAndSavesASnapshot() throws InterruptedException {
		HistoryActivity history = history();
		cell(history, 0).performClick();
		HistoryViewActivity viewer = next(history, HistoryViewActivity.class);
		// The viewer's focus handling is run by hand before any check; pollEnds relies on the same
		// call to start the viewer's poll for the image.
		viewer.onWindowFocusChanged(true);
		assertEquals(HistoryActivity.items.get(0).houres_ago + " hours ago", viewer.getTitle().toString());
		// Prev from position 0 wraps to the last item, and next from there wraps back to 0.
		viewer.prevButton.performClick();
		int last = HistoryActivity.items.size() - 1;
		assertEquals(last, HistoryViewActivity.pos);
		assertEquals(HistoryActivity.items.get(last).houres_ago + " hours ago", viewer.getTitle().toString());
		viewer.nextButton.performClick();
		assertEquals(0, HistoryViewActivity.pos);
		// The snapshot is expected as the only file in the WebCameraOnline folder of external
		// storage, a PNG whose path was also handed to the media scanner.
		viewer.snapshotButton.performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "WebCameraOnline").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
	}

	/** Gives the shared camera an image for every hour but those left out. */
	static void hours(String url, int... without) throws ReflectiveOperationException {
		// Sets the public fields history_utc_0 to history_utc_23 of the shared
		// CameraActivity.camera; the hours in without are then overwritten with an empty string,
		// which the tests below expect to be left out.
		for (int h = 0; h < 24; h++) Camera.class.getField("history_utc_" + h).set(CameraActivity.camera, url);
		for (int h : without) Camera.class.getField("history_utc_" + h).set(CameraActivity.camera, "");
	}

	@Test
	public void theHourWalkListsAtMost23HoursNewestFirstSkippingHoursWithoutAnImage() throws ReflectiveOperationException {
		int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// (hour + 20) % 24 is the hour 4 hours ago, so 23 listed hours minus that one leave 22.
		hours("http://media.camfeed.example:8080/thumb/1.jpg", (hour + 20) % 24);
		start(HistoryActivity.class, null);
		assertEquals(22, HistoryActivity.items.size());
		// Ages run 1, 2, 3 and then skip 4: i = 3 gives 5 and i = 21 gives 23.
		for (int i = 0; i < 22; i++) assertEquals(i < 3 ? i + 1 : i + 2, HistoryActivity.items.get(i).houres_ago);
	}

	@Test
	public void aFailedImageLeavesTheOthersImagesInPlace() throws Exception {
		// (hour + 19) % 24 is the hour 5 hours ago; with no hour skipped, item i is i + 1 hours
		// old, so it sits at index 4.
		int failed = (ZonedDateTime.now(ZoneOffset.UTC).getHour() + 19) % 24;
		hours("http://media.camfeed.example:8080/thumb/1.jpg");
		Camera.class.getField("history_utc_" + failed).set(CameraActivity.camera, "http://media.camfeed.example:8080/no-such-image");
		start(HistoryActivity.class, null);
		waitFor(() -> HistoryActivity.items.stream().allMatch(h -> !h.isLoadingThumbnail));
		assertEquals(failed, HistoryActivity.items.get(4).utc);
		// Only the item with the bad address may end with a null drawable; one failure must not
		// clear the others.
		for (HistoryActivity.History item : HistoryActivity.items)
			assertEquals(item.utc == failed, item.thumbnailDrawable == null);
	}

	@Test
	public void imagesAskedForByAScreenSinceRebuiltLandNowhere() throws Exception {
		hours("http://media.camfeed.example:8080/thumb/1.jpg");
		start(HistoryActivity.class, null);
		// (hour + 23) % 24 is the hour 1 hour ago, the only hour the second screen lists.
		int last = (ZonedDateTime.now(ZoneOffset.UTC).getHour() + 23) % 24;
		hours("http://media.camfeed.example:8080/jpeg/1.jpg", IntStream.range(0, 24).filter(h -> h != last).toArray());
		start(HistoryActivity.class, null);
		assertEquals(1, HistoryActivity.items.size());
		waitFor(() -> !HistoryActivity.items.get(0).isLoadingThumbnail);
		// The expected width of 320 ties the drawable to the second address, so a request left
		// running by the first screen must not have filled this item.
		assertEquals(320, HistoryActivity.items.get(0).thumbnailDrawable.getIntrinsicWidth());
	}

	static Set<Thread> timers() {
		// java.util.Timer names its threads with the Timer- prefix by default, so this collects
		// the timers alive right now.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	/** Opens the viewer at the item, lets it start polling for the image, then runs what ends the poll. */
	static void pollEnds(int position, Consumer<HistoryViewActivity> then) throws InterruptedException {
		// Set before start so the viewer opens at that item.
		HistoryViewActivity.pos = position;
		Set<Thread> before = timers();
		HistoryViewActivity viewer = start(HistoryViewActivity.class, null);
		viewer.onWindowFocusChanged(true);
		Set<Thread> polls = timers();
		// Only Timer threads that appear after the viewer gets focus count as its poll; timers
		// left from earlier screens are removed.
		polls.removeAll(before);
		assertTrue(polls.size() > 0);
		then.accept(viewer);
		// The poll counts as ended once every one of those threads has died.
		waitFor(() -> polls.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void theViewerStopsWaitingForAnImageThatFailedOrThatItLeft() throws Exception {
		hours("http://media.camfeed.example:8080/thumb/1.jpg");
		// The hour 1 hour ago, item 0, gets an address with no image, so its load fails.
		Camera.class.getField("history_utc_" + (ZonedDateTime.now(ZoneOffset.UTC).getHour() + 23) % 24).set(CameraActivity.camera, "http://media.camfeed.example:8080/no-such-image");
		start(HistoryActivity.class, null);
		waitFor(() -> HistoryActivity.items.stream().allMatch(h -> !h.isLoadingThumbnail));
		// With item 0 failed, the viewer's poll must stop on its own; nothing is done to it.
		pollEnds(0, viewer -> {});
		// Item 1 is put back to loading with no drawable, so the viewer keeps polling until
		// finishing it ends the poll.
		HistoryActivity.items.get(1).thumbnailDrawable = null;
		HistoryActivity.items.get(1).isLoadingThumbnail = true;
		pollEnds(1, viewer -> viewer.finish());
	}
}
