/*
 * Exercises CameraActivity under Robolectric against the stub server that AppHost starts. Most
 * tests reach a camera the way a user does, by launching MainActivity and clicking a grid cell,
 * then poll with waitFor until the worker threads' results have landed on the main looper. The
 * cell positions pick cameras with different features: 0 streams frames, 1 starts with no likes
 * and no PTZ, 3 has only an MPEG URL, and 4 is a PTZ camera with a partial command set.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class CameraActivityTest extends AppHost {

	/** Opens the camera in that grid cell, as a tap does, once its data is in. */
	static CameraActivity open(int position) throws InterruptedException {
		MainActivity main = MainActivityTest.launch();
		MainActivityTest.cell(main, position).performClick();
		CameraActivity camera = next(main, CameraActivity.class);
		// isCamData turns true once the camera's data has been applied, so callers can then check
		// the title, info and buttons.
		waitFor(() -> camera.isCamData);
		return camera;
	}

	static ImageView image(CameraActivity camera) {
		return (ImageView) camera.findViewById(R.id.imageView);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the coordinates
		// matter to the handlers under test.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void showsNameInfoLikesAndTheStreamFrames() throws InterruptedException {
		CameraActivity camera = open(0);
		assertEquals("Piazza San Marco", camera.getTitle().toString());
		assertEquals("Location: Italy, Venice\r\nCategory: City", camera.textView.getText().toString());
		assertEquals("12", camera.likeButton.getText().toString());
		waitFor(() -> !camera.isFirstFrame);
		assertEquals(View.GONE, camera.progressBar.getVisibility());
		Drawable frame = image(camera).getDrawable();
		// A different drawable after the first frame shows that the stream keeps replacing the
		// image.
		waitFor(() -> image(camera).getDrawable() != frame);
	}

	@Test
	public void aScreenLeftBeforeItsDataCameWritesNothingIntoTheNextCamera() throws InterruptedException {
		CameraActivity left = open(0);
		left.finish();
		CameraActivity camera = start(CameraActivity.class, new Intent(left, CameraActivity.class).putExtra("camera_id", 2));
		// the PTZ camera's fetch, answered only after the next camera opened
		left.loadCamera("https://api.camview.example/cameras/camera.php?id=1");
		waitFor(() -> camera.isCamData);
		Thread.sleep(500);
		idle();
		// CameraActivity.camera is static and shared by every instance, so the late reply for id 1
		// must not overwrite the fields of the camera with id 2; the sleep and idle give that
		// reply time to arrive and run.
		assertEquals("", CameraActivity.camera.move_up);
		assertFalse(CameraActivity.camera.isPtz);
	}

	@Test
	public void anMpegOnlyCameraHandsItsUrlToTheVideoView() throws InterruptedException {
		CameraActivity camera = open(3);
		VideoView video = (VideoView) camera.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, video.getVisibility());
		// The video view gets a URI ending in /mpeg/4, and the snapshot button stays hidden for
		// this camera.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/mpeg/4"));
		assertEquals(View.GONE, camera.snapshotButton.getVisibility());
	}

	@Test
	public void likeTogglesTheCountAndColourThroughTheServer() throws InterruptedException {
		CameraActivity camera = open(1);
		assertEquals("Like", camera.likeButton.getText().toString());
		camera.likeButton.performClick();
		// Liking camera 1, which starts at zero, shows "1" in green (0, 206, 125); unliking shows
		// "Like" in white again, each only after the server replies.
		waitFor(() -> camera.likeButton.getText().toString().equals("1"));
		assertEquals(Color.rgb(0, 206, 125), camera.likeButton.getCurrentTextColor());
		camera.likeButton.performClick();
		waitFor(() -> camera.likeButton.getText().toString().equals("Like"));
		assertEquals(Color.WHITE, camera.likeButton.getCurrentTextColor());
	}

	@Test
	public void fullscreenHidesTheBarsAndATapOnTheImageBringsThemBack() throws InterruptedException {
		CameraActivity camera = open(0);
		camera.fullscreenButton.performClick();
		assertFalse(camera.getActionBar().isShowing());
		assertEquals(View.GONE, camera.actionsLinearLayout.getVisibility());
		touch(image(camera), MotionEvent.ACTION_DOWN, 50, 50);
		touch(image(camera), MotionEvent.ACTION_UP, 50, 50);
		// idle runs whatever the touch handling posted to the main looper before the bars are
		// checked.
		idle();
		assertTrue(camera.getActionBar().isShowing());
		assertEquals(View.VISIBLE, camera.actionsLinearLayout.getVisibility());
	}

	@Test
	public void ptzShowsOnlyTheGivenCommandsAndAPressReachesTheServer() throws Exception {
		assertEquals(View.GONE, open(1).ptzButton.getVisibility());
		CameraActivity camera = open(4);
		camera.ptzButton.performClick();
		assertEquals(View.VISIBLE, camera.ptzGridLayout.getVisibility());
		ImageButton[] given = { camera.homeButton, camera.stopButton, camera.leftButton, camera.rightButton, camera.zoomInButton, camera.zoomOutButton };
		ImageButton[] absent = { camera.topButton, camera.bottomButton, camera.topLeftButton, camera.topRightButton, camera.bottomLeftButton, camera.bottomRightButton };
		for (ImageButton button : given) assertTrue(button.isEnabled());
		for (ImageButton button : absent) assertFalse(button.isEnabled());
		camera.zoomInButton.performClick();
		// The stub server records each request it receives; the press counts once /ptz/5/zoom_in
		// appears in its /hits list.
		waitFor(() -> hits().contains("/ptz/5/zoom_in"));
	}

	static String hits() {
		try (InputStream in = new URL("http://media.camfeed.example:8080/hits").openStream()) {
			// The \A delimiter makes next() return the whole body as one token; any failure,
			// including an empty body, gives "" so waitFor keeps polling.
			return new Scanner(in).useDelimiter("\\A").next();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void snapshotSavesTheShownFrameAsPng() throws InterruptedException {
		CameraActivity camera = open(0);
		waitFor(() -> camera.snapshotButton.isEnabled());
		camera.snapshotButton.performClick();
		// The button is disabled while a save runs and enabled again when it ends, so the second
		// wait marks completion.
		assertFalse(camera.snapshotButton.isEnabled());
		waitFor(() -> camera.snapshotButton.isEnabled());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "WebCameraOnline").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
	}

	/** True when the image, along one axis, covers the frame or is centred in it: no gap at one edge only. */
	static boolean noGap(float position, float size, int frame) {
		// Example: with frame 1080 and size 800, only position 140, the floor of 280/2, passes;
		// with size 1200, position -60 passes since -60 + 1200 reaches 1080.
		return position <= 0 && position + size >= frame || position == (float) Math.floor((frame - size) / 2);
	}

	@Test
	public void aReleasedDragLeavesNoGapAtTheFramesEdges() throws InterruptedException {
		CameraActivity camera = open(0);
		waitFor(() -> !camera.isFirstFrame);
		ImageView image = image(camera);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 180, 140);
		float[] v = new float[9];
		camera.matrix.getValues(v);
		float x = v[Matrix.MTRANS_X], y = v[Matrix.MTRANS_Y];
		touch(image, MotionEvent.ACTION_UP, 180, 140);
		camera.matrix.getValues(v);
		// The values read during the drag must differ from those read after release, which shows
		// that the release moved the image again.
		assertTrue(v[Matrix.MTRANS_X] != x || v[Matrix.MTRANS_Y] != y);
		Drawable drawable = image.getDrawable();
		assertTrue(noGap(v[Matrix.MTRANS_X], v[Matrix.MSCALE_X] * drawable.getIntrinsicWidth(), camera.imageFrameLayout.getWidth()));
		assertTrue(noGap(v[Matrix.MTRANS_Y], v[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight(), camera.imageFrameLayout.getHeight()));
	}

	@Test
	public void setImageCenterFitsAndCentres() {
		CameraActivity camera = start(CameraActivity.class, null);
		image(camera).setImageBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		// Laying out the frame by hand gives it a size, since no layout pass has measured it in
		// this test.
		camera.imageFrameLayout.layout(0, 0, 1080, 600);
		camera.setImageCenter();
		float[] v = new float[9];
		camera.matrix.getValues(v);
		assertEquals(1.25f, v[Matrix.MSCALE_X], 0);
		assertEquals(140f, v[Matrix.MTRANS_X], 0);
		// For 640x480 in 1080x600, the scale is the smaller of 1080/640 = 1.6875 and 600/480 =
		// 1.25, giving 800x600, which is centred at x (1080 - 800) / 2 = 140 and y 0.
		assertEquals(0f, v[Matrix.MTRANS_Y], 0);
	}
}
