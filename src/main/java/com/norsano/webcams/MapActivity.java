/*
 * Shows webcams on a map and reloads them each time the map camera moves. Each move clears the
 * markers and shared lists, then starts a one-second Timer. When it fires, the timer thread builds
 * a query for the visible region, fetches it over HTTPS, decrypts the body with AES.decryptString
 * and posts the string to the main-thread handler. The handler parses the JSON into items and
 * marker_items and draws pins and numbered circle markers. The markers map ties each Marker to a
 * camera id, with 0 for circles, which onMarkerClick uses to open CameraActivity. Field t holds
 * the newest timer, and only that timer's result is delivered.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends Activity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

	/**
	 * Static lists shared by every instance of the activity, emptied on each camera change and
	 * refilled only on the main thread by the handler.
	 */
	public static List<Camera> items = new ArrayList<Camera> ();
	public static List<MarkerItem> marker_items = new ArrayList<MarkerItem> ();

	AdView adView;
	GoogleMap map;
	/**
	 * The newest pending load; a finished request compares its own timer with this to tell whether
	 * it is stale.
	 */
	Timer t = null;
	ProgressBar progressBar;
	private MapView mapView;
	/**
	 * Marker to camera id; cluster circles are stored with id 0 so a click on them opens nothing.
	 */
	private Map<Marker, Integer> markers = new HashMap<Marker, Integer>();

	/**
	 * Pixel size of the circle bitmaps, also sent to the server in the query.
	 */
	int marker_size = 38;

	/**
	 * Builds a cluster icon: a white disc, a grey ring and the count centred in black text.
	 */
	public static Bitmap drawCircle(int bitmap_width, int bitmap_height, int border_width, int count) {
		Bitmap bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint circle_paint = new Paint();
		circle_paint.setColor(Color.parseColor("#FFffffff"));
		circle_paint.setAntiAlias(true);
		// Integer division already floors, so Math.floor changes nothing. For a 38x38 bitmap with
		// border 2, the disc is centred at (19,19) with radius 17.
		canvas.drawCircle((int)Math.floor(bitmap_width / 2), (int)Math.floor(bitmap_height / 2), (int)Math.floor(Math.min(bitmap_width, bitmap_height) / 2 - border_width), circle_paint);

		Paint arc_paint = new Paint();
		arc_paint.setColor(Color.parseColor("#FFb5b6b4"));
		arc_paint.setAntiAlias(true);
		arc_paint.setStyle(Paint.Style.STROKE);
		arc_paint.setStrokeWidth(border_width);

		RectF rect = new RectF();
        // The ring's oval is inset by 1 pixel on each side (1..36 for size 38), and the stroke is
        // centred on that path.
        rect.set(1, 1, bitmap_width-2, bitmap_height-2);
		canvas.drawArc(rect, 0, 360, false, arc_paint);

		Paint paint_text = new Paint();
		paint_text.setColor(Color.BLACK);
		paint_text.setTextSize(18);
		paint_text.setAntiAlias(true);
		paint_text.setTextAlign(Paint.Align.CENTER);

		String text = String.valueOf(count);

		Rect bounds = new Rect();
		paint_text.getTextBounds(text, 0, text.length(), bounds);
		// exactCenterY of the text bounds is measured from the baseline and is negative for glyphs
		// above it, so subtracting it moves the baseline down and centres the glyphs vertically.
		canvas.drawText(text, (int)Math.floor(bitmap_width / 2), (int)Math.floor(bitmap_height / 2) - bounds.exactCenterY(), paint_text);

		return bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		overridePendingTransition(R.anim.slide_in,R.anim.slide_out);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		adView = (AdView) this.findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int i) {
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		mapView = (MapView) findViewById(R.id.mapView);
		// The MapView must receive onCreate before getMap and the lifecycle calls forwarded below.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setMyLocationEnabled(true);
		map.setOnMarkerClickListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		// Returning false leaves every touch to the map, so panning and zooming still work.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Initialize the Maps API
		try {
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			Log.e(this.getClass().getName(), "GooglePlayServicesNotAvailableException", e);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Cluster markers carry 0, so only camera pins start CameraActivity.
		int camera_id = markers.get(marker);
		if(camera_id != 0) {
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("camera_id", camera_id);
			startActivity(intent);
		}
		// Returning true consumes the click, so the map's default marker handling does not run.
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Old markers and data are dropped at once, with any answer for the old view not yet drawn;
		// the map stays empty until the delayed request answers.
		handler.removeMessages(0);
		map.clear();
		items.clear();
		markers.clear();
		marker_items.clear();

		// farLeft and nearRight give the top-left and bottom-right corners, sent as the from and
		// to coordinates.
		VisibleRegion vr = map.getProjection().getVisibleRegion();
		LatLng upper_left_corner = vr.farLeft;
		LatLng lower_right_corner = vr.nearRight;

		// The sizes and zoom are read here on the main thread and captured as finals for the timer
		// thread.
		final int screen_width = mapView.getWidth();
		final int screen_height = mapView.getHeight();
		final float zoom = cameraPosition.zoom;

		// Cancelling the old timer drops its pending task. A task already running still finishes,
		// but its result is discarded by the check before sending.
		if(t != null) {
			t.purge();
			t.cancel();
		}

		// Load the visible region one second after the camera stops moving
		t = new Timer();
		// This run's own timer, kept so the result can be compared with t and so the thread can
		// end itself afterwards.
		final Timer timer = t;
		t.schedule(new TimerTask() {
			@Override
			public void run() {

				// The progress bar may only be changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});

				String server_url = "https://api.webcams.example/cameras/map-cameras.php?screen_width=" + screen_width + "&screen_height=" + screen_height + "&zoom=" + zoom + "&latitude_from=" + upper_left_corner.latitude + "&longitude_from=" + upper_left_corner.longitude + "&latitude_to=" + lower_right_corner.latitude + "&longitude_to=" + lower_right_corner.longitude + "&marker_size=" + marker_size;

				// Accepted protocols
				String protocols = "mjpeg,mpeg";

				try {
					// URLEncoder uses form encoding, so "+" is turned into "%20"; the comma in
					// "mjpeg,mpeg" becomes %2C.
					server_url += "&protocol=" +  URLEncoder.encode(protocols, "UTF-8").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					Log.e(this.getClass().getName(), "loadCams UnsupportedEncodingException ", e);
				}

				// Two-letter language code of the device locale, such as "en".
				String locale = getResources().getConfiguration().locale.getLanguage();

				try {
					server_url += "&locale=" +  URLEncoder.encode(locale, "UTF-8").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					Log.e(this.getClass().getName(), "loadCams UnsupportedEncodingException " + e);
				}


				try {

					// HTTPS
					// Create an SSL Socket Factory, to use our CustomX509TrustManager (and all other custom verifications)
					SSLContext ctx = SSLContext.getInstance("TLS");
					// The TLS context uses CustomX509TrustManager for certificate checks.
					ctx.init(null, new TrustManager[] {new CustomX509TrustManager()}, new SecureRandom());
					HttpClient client = new DefaultHttpClient();

					SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
					ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					ClientConnectionManager ccm = client.getConnectionManager();
					SchemeRegistry sr = ccm.getSchemeRegistry();
					// Registering the custom factory for https on port 443 changes the first
					// client's connection manager. The second client, built from that manager and
					// params, then uses it.
					sr.register(new Scheme("https", ssf, 443));
					DefaultHttpClient httpclient = new DefaultHttpClient(ccm, client.getParams());

					// Disable caching
					HttpGet httpGet = new HttpGet(server_url);
					httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
					httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));

					InputStream input_stream = httpclient.execute(httpGet).getEntity().getContent();
					String decrypted_str = "";

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1000];
					// Reads the body in 1000-byte chunks until read returns -1 at end of stream.
					for (;;) {
						int rd;
						rd = input_stream.read(buffer);

						if (0 > rd) {
							break;
						}
						bos.write(buffer, 0, rd);
					}
					// Releases the connections once the whole body is buffered.
					ccm.shutdown();

					decrypted_str = AES.decryptString(bos.toByteArray());

					// The handler was created on the main thread, so the markers are drawn there, unless
					// the camera has moved on since.
					Message msg = Message.obtain();
					msg.obj = decrypted_str;
					msg.setTarget(handler);
					if (timer == t) msg.sendToTarget();

				} catch (Exception e) {
					MapActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(MapActivity.this);
							alert.setTitle(R.string.connection_title);
							alert.setMessage(R.string.connection_message);

							alert.setNeutralButton(R.string.connection_done,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// exit app
									finish();
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(1);
								}
							});

							alert.show();
						}
					});
					Log.e(MapActivity.this.getClass().getName(), "Exception", e);
				}
				// Ends this timer's thread after its single task, since a Timer thread otherwise
				// stays alive.
				timer.cancel();


			}
		}, 1000);


	}

	/**
	 * Parses the decrypted JSON and draws markers; it needs the activity's map, so it only works
	 * after onCreate.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int i;
			String sResult = null;

			if (msg != null) {
				if (msg.obj != null) {
					sResult = (String) msg.obj;
				}
			}
			// A missing or empty result shows a dialog that only finishes the activity. An empty
			// string still goes on to parsing, which fails and draws nothing.
			if (sResult == null || sResult.length() == 0) {

				AlertDialog.Builder alert = new AlertDialog.Builder(MapActivity.this);
				alert.setTitle(R.string.connection_title);
				alert.setMessage(R.string.connection_message);

				alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});

				alert.show();

			}
			if (sResult != null) {

				try {
					// Expects an object with an "items" array (id, name, country, city, latitude,
					// longitude, thumbnail) and a "marker_items" array (count, latitude,
					// longitude).
					JSONObject json = new JSONObject(sResult);
					JSONArray jArray;
					jArray = json.getJSONArray("items");
					Camera camera;
					for(i=0; i<jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						camera = new Camera();
						camera.id = json_data.getInt("id");
						camera.name = json_data.getString("name");
						camera.country = json_data.getString("country");
						camera.city = json_data.getString("city");
						camera.latitude = json_data.getDouble("latitude");
						camera.longitude = json_data.getDouble("longitude");
						camera.thumbnail = json_data.getString("thumbnail");

						items.add(camera);
					}

					MarkerItem marker_item;
					jArray = json.getJSONArray("marker_items");
					for(i=0; i<jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						marker_item = new MarkerItem();
						marker_item.count = json_data.getInt("count");
						marker_item.latitude = json_data.getDouble("latitude");
						marker_item.longitude = json_data.getDouble("longitude");
						marker_items.add(marker_item);
					}


				} catch (Exception e) {
					Log.e(this.getClass().getName(), "handleMessage UnsupportedEncodingException " + e);
				}

				// Draw markers
				Marker marker;
				for(i=0; i<items.size(); i++) {
					Camera camera = items.get(i);
					// Camera pins use the default marker tinted with hue 30.
					marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(camera.latitude, camera.longitude))
					.icon(BitmapDescriptorFactory.defaultMarker(30)));
					markers.put(marker, camera.id);
				}

				// Cluster markers carry no camera id
				for(i=0; i<marker_items.size(); i++) {
					MarkerItem marker_item = marker_items.get(i);
					marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(marker_item.latitude, marker_item.longitude))
					.icon(BitmapDescriptorFactory.fromBitmap(drawCircle(marker_size, marker_size, 2, marker_item.count))));
					markers.put(marker, 0);
				}

				// The bar is hidden only when a result arrived; after a null result it stays
				// visible.
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onPause() {
		// The map and the ad are paused before super, and resumed after super in onResume.
		mapView.onPause();
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		mapView.onResume();
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		// Cancelling the timer stops a pending load from running after the activity is gone.
		if (t != null) {
			t.cancel();
		}
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map restore its own state when the activity is recreated.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Keep screen on
		Window window = this.getWindow();
		// Keeps the display awake while the map is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Full screen
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void onStop() {
		super.onStop();
	}

	// Close this Activity if we press the Back button
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide used when opening.
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	/**
	 * Returning true with no items shows an empty options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Slide back with this Activity
			overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);

			// The action bar's home button acts like Back and then also finishes the activity.
			onBackPressed();

			finish();
			r = true;
			break;

			default:
				r = super.onOptionsItemSelected(item);

		}

		return r;
	}
}
