/*
 * Shows one webcam. On creation it resets the shared static camera record, then a background
 * thread fetches the camera's description, decrypts it, parses the JSON into that record and posts
 * a UI update that enables the controls and starts playback. MJPEG sources are decoded by
 * MjpegStreamParser, which hands frames to onNextFrame; MPEG sources play in the VideoView. The
 * image view's matrix is shared by the pinch and drag handler, setImageCenter and
 * fixImagePosition, which pull the picture back inside its frame. Pan, tilt and zoom buttons send
 * GET requests on short-lived threads, and play and stop follow onResume, onPause and onDestroy.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Acts as its own frame listener for the MJPEG parser and as the single click listener for every
 * button, so all button handling goes through onClick and its switch on view ids.
 */
public class CameraActivity extends Activity implements MjpegStreamParserListener, View.OnClickListener {
	/**
	 * Touch modes for the image view. NONE ignores moves, DRAG pans with one finger, and ZOOM
	 * scales with two.
	 */
	static final int NONE = 0;
	static final int ZOOM = 2;
	static final int DRAG = 1;
	/**
	 * Static, so it keeps counting across instances of this activity for as long as the process
	 * lives. Each creation adds one, and the fifth, tenth and so on load an interstitial ad.
	 */
	public static int showInterstitial = 0;
	Button fullscreenButton, historyButton, snapshotButton, ptzButton, likeButton;
	ImageButton topLeftButton, topButton, topRightButton, leftButton, rightButton, zoomInButton, zoomOutButton, homeButton, stopButton, bottomLeftButton, bottomButton, bottomRightButton; 
	LinearLayout actionsLinearLayout;
	GridLayout ptzGridLayout;
	ProgressBar progressBar;
	FrameLayout imageFrameLayout;
	/**
	 * Static and final, so every instance in the process shares this one record. onCreate resets
	 * its fields and loadCamera fills them from a background thread.
	 */
	static final Camera camera=new Camera();
	/**
	 * Becomes true the first time camera data reaches the UI. A later reload, such as the one the
	 * like button triggers, then refreshes the controls without restarting playback.
	 */
	boolean isCamData=false;
	MjpegStreamParser videoStream=new MjpegStreamParser();
	final CookieStore cookieStore = new BasicCookieStore();
	private ImageView imageView;
	private VideoView videoView;
	/**
	 * saveSnapshot is set by the snapshot button and consumed by the next decoded frame in
	 * onNextFrame. isFirstFrame lets that first frame hide the spinner.
	 */
	boolean isFirstFrame=true, saveSnapshot=false;
	TextView textView;
	AdView adView;
	InterstitialAd mInterstitialAd;
	/**
	 * The frame layout size seen on the last frame. Both start at 0, so the first frame after
	 * layout always recentres the picture.
	 */
	int imageFrameLayoutWidth=0, imageFrameLayoutHeight=0;
	/**
	 * matrix is the live transform of the image view. savedMatrix holds it at the start of a
	 * gesture, so each move is applied from that start point rather than added onto the last move.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * The finger distance when the pinch began. Later distances are divided by it to get the
	 * scale.
	 */
	float oldDistance=1f;
	int mode = NONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

		
		
		
		textView=(TextView)findViewById(R.id.textView);
		
		
		adView=(AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		
	    //Interstitial Ad
		if(mInterstitialAd==null)
		{
	        // mInterstitialAd is a new instance field, so it is still null here and the counter
	        // advances on every creation.
	        showInterstitial++;
	
			// Only every fifth creation builds and loads the ad. For example, counts 5 and 10 load
			// one, while 6 to 9 do not. It is shown only from onBackPressed, and only if it has
			// finished loading.
			if(showInterstitial%5==0)
			{
				mInterstitialAd=new InterstitialAd(this);
				mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				mInterstitialAd.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				        // Code to be executed when an ad finishes loading.
						super.onAdLoaded();
				    }

				    @Override
				    public void onAdFailedToLoad(int errorCode) {
				        // Code to be executed when an ad request fails.
				    	super.onAdFailedToLoad(errorCode);
				    }

				    @Override
				    public void onAdClosed() {
				        // Code to be executed when the interstitial ad is closed.
				    	super.onAdClosed();
				    }
				});
		
		
				AdRequest adReq = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adReq);
			}
		}
	    //Interstitial Ad
		
		
	    
	    
	    
	    

		
		
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Lets all work run on the main thread without a StrictMode violation. saveSnapshot, for
		// instance, writes a PNG from the UI thread.
		StrictMode.setThreadPolicy(policy); 
		
		
		imageFrameLayout=(FrameLayout)findViewById(R.id.imageFrameLayout);
		
		imageView=(ImageView)findViewById(R.id.imageView);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.preview));
		// Runs after every layout pass. setImageCenter resets the matrix, so any change of layout
		// returns the picture to fitted and centred and drops the current zoom.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout(){
            	setImageCenter();
            }
        });
		
		videoView=(VideoView)findViewById(R.id.videoView);
        // All three playback outcomes hide the spinner, so it never stays up once the video has
        // started, ended or failed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
			}
		});
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
			}
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        progressBar.setVisibility(View.GONE);
		        // Returning false leaves the error unhandled. MediaPlayer then also calls the
		        // completion listener, and VideoView shows its own error message.
		        return false; 
		    }
		});
        // For video, touch only brings the chrome back. Lifting any finger shows the action bar,
        // ads and action row again and hides the info text.
        videoView.setOnTouchListener(new View.OnTouchListener() {	        	
				public boolean onTouch(View v, MotionEvent event) {
			       // ACTION_MASK removes the pointer index bits, so ACTION_POINTER_UP matches
			       // whichever finger is lifted.
			       switch (event.getAction() & MotionEvent.ACTION_MASK) {
			           case MotionEvent.ACTION_DOWN: 
			           break;
				       case MotionEvent.ACTION_POINTER_UP:
				       case MotionEvent.ACTION_UP: 
				    	   if (!getActionBar().isShowing())
							{
								getActionBar().show();
								fullscreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_fullscreen_on, 0, 0);
								if (adView != null)
								{
									adView.setVisibility(View.VISIBLE);
									adView.resume();
								}
								actionsLinearLayout.setVisibility(View.VISIBLE);
							}
				    	   textView.setVisibility(View.GONE);
				       break;
				       
				       
				       
				       
				       
				       
				       
				       case MotionEvent.ACTION_POINTER_DOWN:
			           break;
				       

			       }

			       // Returning true claims the gesture, so this listener keeps receiving the move
			       // and up events that follow.
			       return true;
			    }
	        });
        
        // Pans with one finger and pinch-zooms with two. Every event ends by applying matrix to
        // the view, and lifting a finger snaps the picture back into the frame.
        imageView.setOnTouchListener(new View.OnTouchListener() {	        	
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
			       case MotionEvent.ACTION_DOWN: 
			           // Saves the transform and the touch point so each MOVE can rebuild the
			           // offset from the gesture's start.
			           savedMatrix.set(matrix);
						startPoint.set(event.getX(), event.getY());
						mode=DRAG;
			       break;
			       case MotionEvent.ACTION_POINTER_UP:
			       case MotionEvent.ACTION_UP: 
			    	   if (!getActionBar().isShowing())
						{
							getActionBar().show();
							fullscreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_fullscreen_on, 0, 0);
							if (adView != null)
							{
								adView.setVisibility(View.VISIBLE);
								adView.resume();
							}
							actionsLinearLayout.setVisibility(View.VISIBLE);
						}
			    	   textView.setVisibility(View.GONE);
			    	   
			    	   // Reached on ACTION_POINTER_UP too, so lifting one of two fingers ends the
			    	   // gesture. Later moves are ignored until a new ACTION_DOWN.
			    	   mode=NONE;
			    	   
			    	   fixImagePosition();
			       break;
			       case MotionEvent.ACTION_POINTER_DOWN:
			           oldDistance = spacing(event);
			            // Pointers closer than 10 px are ignored, so the scale never divides by a
			            // distance near zero.
			            if (oldDistance > 10f) {
			                savedMatrix.set(matrix);
			                midPoint(midPoint, event);
			                mode = ZOOM;
			            }
			       break;
			       case MotionEvent.ACTION_MOVE:
			           if (mode == DRAG) {
			                // Rebuilds from savedMatrix. For example, touching at (100,200) and
			                // moving to (130,180) translates the picture by (30,-20) from where it
			                // started.
			                matrix.set(savedMatrix);
			                matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y); // create the transformation in the matrix of points
			            } else if (mode == ZOOM) {
			                float newDist = spacing(event);
			                if (newDist > 10f) {
			                    matrix.set(savedMatrix);
			                    // For example, fingers that start 200 px apart and move to 300 px
			                    // give a scale of 1.5 around the midpoint they first had.
			                    float scale = newDist / oldDistance; // setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
			                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
			                }
			            }
			        break;
		        }
		 
		        view.setImageMatrix(matrix); // display the transformation on screen
		        return true; // indicate event was handled
		    }
		    
		    // The straight-line distance between pointers 0 and 1. For example, (0,0) and (30,40)
		    // give 50.
		    private float spacing(MotionEvent event) {
		        float x = event.getX(0) - event.getX(1);
		        float y = event.getY(0) - event.getY(1);
		        return FloatMath.sqrt(x * x + y * y);
		    }
		 
		    // Writes the average of pointers 0 and 1 into point. For example, (100,100) and
		    // (300,200) give (200,150).
		    private void midPoint(PointF point, MotionEvent event) {
		        float x = event.getX(0) + event.getX(1);
		        float y = event.getY(0) + event.getY(1);
		        point.set(x / 2, y / 2);
		    }
     });
        
		progressBar=(ProgressBar)findViewById(R.id.progressBar);		
		snapshotButton=(Button)findViewById(R.id.snapshotButton);
		snapshotButton.setOnClickListener(this);
		historyButton=(Button)findViewById(R.id.historyButton);
		historyButton.setOnClickListener(this);
		// The history and PTZ buttons stay disabled until loadCamera finds the matching data. Each
		// direction button is enabled only when its command string is not empty.
		historyButton.setEnabled(false);
		fullscreenButton=(Button)findViewById(R.id.fullscreenButton);
		fullscreenButton.setOnClickListener(this);
		likeButton=(Button)findViewById(R.id.likeButton);
		likeButton.setOnClickListener(this);
		ptzButton=(Button)findViewById(R.id.ptzButton);
		ptzButton.setOnClickListener(this);
		topLeftButton=(ImageButton)findViewById(R.id.topLeftButton);
		topLeftButton.setOnClickListener(this);
		topLeftButton.setEnabled(false);
		topRightButton=(ImageButton)findViewById(R.id.topRightButton);
		topRightButton.setOnClickListener(this);
		topRightButton.setEnabled(false);
		bottomLeftButton=(ImageButton)findViewById(R.id.bottomLeftButton);
		bottomLeftButton.setOnClickListener(this);
		bottomLeftButton.setEnabled(false);
		bottomRightButton=(ImageButton)findViewById(R.id.bottomRightButton);
		bottomRightButton.setOnClickListener(this);
		bottomRightButton.setEnabled(false);
		
		topButton=(ImageButton)findViewById(R.id.topButton);
		topButton.setOnClickListener(this);
		topButton.setEnabled(false);
		bottomButton=(ImageButton)findViewById(R.id.bottomButton);
		bottomButton.setOnClickListener(this);
		bottomButton.setEnabled(false);
		leftButton=(ImageButton)findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		leftButton.setEnabled(false);
		rightButton=(ImageButton)findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		rightButton.setEnabled(false);
		
		
		zoomInButton=(ImageButton)findViewById(R.id.zoomInButton);
		zoomInButton.setOnClickListener(this);
		zoomInButton.setEnabled(false);
		zoomOutButton=(ImageButton)findViewById(R.id.zoomOutButton);
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setEnabled(false);
		homeButton=(ImageButton)findViewById(R.id.homeButton);
		homeButton.setOnClickListener(this);
		homeButton.setEnabled(false);
		stopButton=(ImageButton)findViewById(R.id.stopButton);
		stopButton.setOnClickListener(this);
		stopButton.setEnabled(false);
		
		
		
		ptzGridLayout=(GridLayout)findViewById(R.id.ptzGridLayout);
		ptzGridLayout.setVisibility(View.GONE);
		
		actionsLinearLayout=(LinearLayout)findViewById(R.id.actionsLinearLayout);
	
		// The spinner stays up until the first MJPEG frame arrives or the video is prepared, ends
		// or fails.
		progressBar.setVisibility(View.VISIBLE);
		setTitle("");
		
		textView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		
		
		snapshotButton.setEnabled(false);
		fullscreenButton.setEnabled(false);
		likeButton.setEnabled(false);
		
		ptzButton.setEnabled(false);
		ptzButton.setVisibility(View.GONE);
		
		// The record is shared and may still hold the previous camera. loadCamera overwrites most
		// optional fields only when their keys are present, and it only ever sets isPtz and
		// hasHistory to true, so this reset keeps values from leaking between cameras.
		camera.name="";
		camera.url_jpeg="";
		camera.url_mjpeg="";
		camera.url_mpeg="";
		camera.likes=0;
		camera.isLike=false;
		camera.country="";
		camera.city="";
		camera.latitude=0;
		camera.longitude=0;
		camera.isPtz=false;
		camera.move_home="";
		camera.move_stop="";
		camera.move_left="";
		camera.move_right="";
		camera.move_up="";
		camera.move_down="";
		camera.move_up_left="";
		camera.move_up_right="";
		camera.move_down_left="";
		camera.move_down_right="";
		camera.zoom_in="";
		camera.zoom_out="";
		
		camera.hasHistory=false;
		camera.history_utc_0="";
		camera.history_utc_1="";
		camera.history_utc_2="";
		camera.history_utc_3="";
		camera.history_utc_4="";
		camera.history_utc_5="";
		camera.history_utc_6="";
		camera.history_utc_7="";
		camera.history_utc_8="";
		camera.history_utc_9="";
		camera.history_utc_10="";
		camera.history_utc_11="";
		camera.history_utc_12="";
		camera.history_utc_13="";
		camera.history_utc_14="";
		camera.history_utc_15="";
		camera.history_utc_16="";
		camera.history_utc_17="";
		camera.history_utc_18="";
		camera.history_utc_19="";
		camera.history_utc_20="";
		camera.history_utc_21="";
		camera.history_utc_22="";
		camera.history_utc_23="";
		
		
		String url_camera=null;
		Bundle extras=getIntent().getExtras();
		// Without extras nothing is fetched, and the screen stays with the spinner and disabled
		// buttons.
		if (extras!=null)
		{
			camera.id=extras.getInt("camera_id");
			url_camera="https://api.camview.example/cameras/camera.php?id="+camera.id;
			// If encoding fails the exception is logged and the parameter is left out, but the
			// request is still sent.
			try { url_camera+="&device_uid="+URLEncoder.encode(MainActivity.device_uid, "UTF-8"); } catch (UnsupportedEncodingException e) { Log.e(getClass().getName(), e.toString()); }
			// URLEncoder turns spaces into '+', and the replace turns those into %20. For example,
			// "a b" becomes "a%20b".
			try { url_camera+="&locale="+URLEncoder.encode(getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) { Log.e(getClass().getName(), "loadVideos UnsupportedEncodingException "+e); }
			loadCamera(url_camera);
		}
	}
	
	
	
	/**
	 * Fetches a camera description on a new thread, fills the shared camera record, then posts the
	 * UI update. It is used both for the first load and, with a like flag in the URL, by the like
	 * button. Any failure is logged and leaves the screen as it was.
	 */
	void loadCamera(final String url_camera)
	{
	    Thread thread = new Thread()
	    {
	        @Override
	        public void run()
	        {
	        	String response="";
				try
				{
					SSLContext ctx = SSLContext.getInstance("TLS");
					// Null key and trust managers make the context use the platform defaults.
					ctx.init(null, null, new SecureRandom());
		
					// The first client only supplies a connection manager whose https scheme is
					// re-registered with the custom socket factory on port 443. The second client
					// shares that manager and parameters and does the request.
					HttpClient client = new DefaultHttpClient ();
					SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
					ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					ClientConnectionManager ccm = client.getConnectionManager();
					SchemeRegistry sr = ccm.getSchemeRegistry();
					sr.register(new Scheme("https", ssf, 443));
					DefaultHttpClient httpclient = new DefaultHttpClient(ccm, client.getParams());
					
					HttpGet httpGet = new HttpGet(url_camera);
					// Both headers ask any cache along the way to return a fresh copy, so a reload
					// after a like shows the current count.
					httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
					httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));
		
					HttpResponse httpResponse = httpclient.execute(httpGet);
		
					InputStream inputStream = httpResponse.getEntity().getContent();
					
					ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
					// Reads the whole body in 1000-byte chunks, because decryption needs the
					// complete byte array.
					int bufferSize=1000;
					byte[] bytes=new byte[bufferSize];
					int bytesRead=0;   //As soon as there are no more bytes to be read from the source stream -1 will be returned and the loop will finish.
					while (-1!=(bytesRead=inputStream.read(bytes)))
					{
					  byteArrayOutputStream.write(bytes, 0, bytesRead);
					}
					// Shuts the connections down only after the body has been fully read. Closing
					// earlier would cut the stream.
					ccm.shutdown();
					
					// The body is bytes for AES.decryptString, and the text it returns is parsed
					// as JSON.
					response=AES.decryptString(byteArrayOutputStream.toByteArray());
				}
				catch(Exception e) { Log.e(getClass().getName(), e.toString()); }

				// response starts as "", so a failed fetch leaves "" and new JSONObject("") throws
				// into the catch below. A screen the user has left writes nothing, since the shared
				// camera may already belong to the next one.
				if (response!=null && !isFinishing())
		        try
		        {
			        JSONObject jsoncamera=new JSONObject(response);
			        
			        // name and the three URL keys are read with getString, which throws if a key
			        // is missing. That aborts the whole update and nothing on screen changes.
			        camera.name=jsoncamera.getString("name");
			        
			        
	    			camera.url_jpeg=jsoncamera.getString("url_jpeg");
			        // JSONObject.getString returns the text "null" for a JSON null, so it is
			        // mapped to a real null. play and the layout choice test the URLs for null.
			        if (camera.url_jpeg!=null && camera.url_jpeg.equals("null"))
			        {
			        	camera.url_jpeg=null;
			        }
			        camera.url_mjpeg=jsoncamera.getString("url_mjpeg");
			        if (camera.url_mjpeg!=null && camera.url_mjpeg.equals("null"))
			        {
			        	camera.url_mjpeg=null;
			        }
			        camera.url_mpeg=jsoncamera.getString("url_mpeg");
			        if (camera.url_mpeg!=null && camera.url_mpeg.equals("null"))
			        {
			        	camera.url_mpeg=null;
			        }
			        
			        // Optional keys. An absent key keeps the value reset in onCreate, or the value
			        // from the previous load when the like button reloads the same camera.
			        if (jsoncamera.has("likes")) camera.likes=jsoncamera.getInt("likes");
			        // Reset on every load, so a reload can switch the like state off as well as
			        // on.
			        camera.isLike=false; if (jsoncamera.has("is_like") && jsoncamera.getInt("is_like")==1) camera.isLike=true;
			        if (jsoncamera.has("country")) camera.country=jsoncamera.getString("country");
			        if (jsoncamera.has("city")) camera.city=jsoncamera.getString("city");
			        // category is not reset in onCreate, so it is cleared here before being read.
			        camera.category=""; if (jsoncamera.has("category")) camera.category=jsoncamera.getString("category");
			        if (jsoncamera.has("latitude")) camera.latitude=jsoncamera.getDouble("latitude");
			        if (jsoncamera.has("longitude")) camera.longitude=jsoncamera.getDouble("longitude");
			        // Only ever set to true. A camera without PTZ relies on the reset in onCreate.
			        if (jsoncamera.has("is_ptz") && jsoncamera.getInt("is_ptz")==1) { camera.isPtz=true; }
			        if (jsoncamera.has("move_home")) camera.move_home=jsoncamera.getString("move_home");
			        if (jsoncamera.has("move_stop")) camera.move_stop=jsoncamera.getString("move_stop");
			        if (jsoncamera.has("move_left")) camera.move_left=jsoncamera.getString("move_left");
			        if (jsoncamera.has("move_right")) camera.move_right=jsoncamera.getString("move_right");
			        if (jsoncamera.has("move_up")) camera.move_up=jsoncamera.getString("move_up");
			        if (jsoncamera.has("move_down")) camera.move_down=jsoncamera.getString("move_down");
			        if (jsoncamera.has("move_up_left")) camera.move_up_left=jsoncamera.getString("move_up_left");
			        if (jsoncamera.has("move_up_right")) camera.move_up_right=jsoncamera.getString("move_up_right");
			        if (jsoncamera.has("move_down_left")) camera.move_down_left=jsoncamera.getString("move_down_left");
			        if (jsoncamera.has("move_down_right")) camera.move_down_right=jsoncamera.getString("move_down_right");
			        if (jsoncamera.has("zoom_in")) camera.zoom_in=jsoncamera.getString("zoom_in");
			        if (jsoncamera.has("zoom_out")) camera.zoom_out=jsoncamera.getString("zoom_out");
			        
			        // hasHistory becomes true if any of the 24 hourly keys is present.
			        if (jsoncamera.has("history_utc_0")) { camera.history_utc_0=jsoncamera.getString("history_utc_0"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_1")) { camera.history_utc_1=jsoncamera.getString("history_utc_1"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_2")) { camera.history_utc_2=jsoncamera.getString("history_utc_2"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_3")) { camera.history_utc_3=jsoncamera.getString("history_utc_3"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_4")) { camera.history_utc_4=jsoncamera.getString("history_utc_4"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_5")) { camera.history_utc_5=jsoncamera.getString("history_utc_5"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_6")) { camera.history_utc_6=jsoncamera.getString("history_utc_6"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_7")) { camera.history_utc_7=jsoncamera.getString("history_utc_7"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_8")) { camera.history_utc_8=jsoncamera.getString("history_utc_8"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_9")) { camera.history_utc_9=jsoncamera.getString("history_utc_9"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_10")) { camera.history_utc_10=jsoncamera.getString("history_utc_10"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_11")) { camera.history_utc_11=jsoncamera.getString("history_utc_11"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_12")) { camera.history_utc_12=jsoncamera.getString("history_utc_12"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_13")) { camera.history_utc_13=jsoncamera.getString("history_utc_13"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_14")) { camera.history_utc_14=jsoncamera.getString("history_utc_14"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_15")) { camera.history_utc_15=jsoncamera.getString("history_utc_15"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_16")) { camera.history_utc_16=jsoncamera.getString("history_utc_16"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_17")) { camera.history_utc_17=jsoncamera.getString("history_utc_17"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_18")) { camera.history_utc_18=jsoncamera.getString("history_utc_18"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_19")) { camera.history_utc_19=jsoncamera.getString("history_utc_19"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_20")) { camera.history_utc_20=jsoncamera.getString("history_utc_20"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_21")) { camera.history_utc_21=jsoncamera.getString("history_utc_21"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_22")) { camera.history_utc_22=jsoncamera.getString("history_utc_22"); camera.hasHistory=true; }
			        if (jsoncamera.has("history_utc_23")) { camera.history_utc_23=jsoncamera.getString("history_utc_23"); camera.hasHistory=true; }
			        
			        
			        
			        // Views may only be touched on the main thread, so all the UI changes are
			        // posted there.
			        runOnUiThread(new Runnable() {
			      	   @Override 
			      	   public void run() {
			      		   setTitle(camera.name);
			      		   
			      		   fullscreenButton.setEnabled(true);
			      		   likeButton.setEnabled(true);

			      		   // Green text and the filled icon mark a camera this device has liked,
			      		   // and white marks one it has not.
			      		   if (camera.isLike)
			      		   {
			      			  likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_like_my, 0, 0);
			      			  likeButton.setTextColor(Color.rgb(0, 206, 125));
			      		   }
			      		   else
			      		   {
			      			  likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_like, 0, 0);
			      			  likeButton.setTextColor(Color.rgb(255, 255, 255));
			      		   }
			      		   
			      		   if (camera.isPtz)
			      		   {
			      			   ptzButton.setEnabled(true);
			      			   ptzButton.setVisibility(View.VISIBLE);
			      		   }
			      		   
			      		   // Shows the like count when it is positive, and otherwise the word from
			      		   // resources.
			      		   if (camera.likes>0) likeButton.setText(""+camera.likes);
			      		   else likeButton.setText(getResources().getString(R.string.camera_action_like));
			      		   
			      		   textView.setText("");
			      		   String info="";
			      		   String location="";
			      		   // Joins country and city, for example "France" and "Paris" into
			      		   // "France, Paris". Category goes on a new line after "\r\n", and the
			      		   // info view appears only when the text is not empty.
			      		   if (camera.country.length()>0) location=camera.country;
			      		   if (camera.city.length()>0) if (location.length()>0) location+=", "+camera.city; else location=camera.city;
			      		   if (location.length()>0) info+=getResources().getString(R.string.title_info_location)+": "+location;
			      		   if (camera.category.length()>0) { if (info.length()>0) info+="\r\n"; info+=getResources().getString(R.string.title_activity_category)+": "+camera.category; }
			      		   textView.setText(info);
			      		   if (info.length()>0) textView.setVisibility(View.VISIBLE);
			      		      
			      		   // Each PTZ button is enabled only when its command URL is not empty.
			      		   // Nothing here disables a button again.
			      		   if (camera.move_up_left.length()>0) topLeftButton.setEnabled(true);
			      		   if (camera.move_up_right.length()>0) topRightButton.setEnabled(true);
			      		   if (camera.move_down_left.length()>0) bottomLeftButton.setEnabled(true);
			      		   if (camera.move_down_right.length()>0) bottomRightButton.setEnabled(true);
			      		   
			      		   if (camera.move_up.length()>0) topButton.setEnabled(true);
			      		   if (camera.move_down.length()>0) bottomButton.setEnabled(true);
			      		   if (camera.move_left.length()>0) leftButton.setEnabled(true);
			      		   if (camera.move_right.length()>0) rightButton.setEnabled(true);
			      		   
			      		   if (camera.zoom_in.length()>0) zoomInButton.setEnabled(true);
			      		   if (camera.zoom_out.length()>0) zoomOutButton.setEnabled(true);
			      		   if (camera.move_home.length()>0) homeButton.setEnabled(true);
			      		   if (camera.move_stop.length()>0) stopButton.setEnabled(true);
			      			   
			      		   // Chooses the view and starts playback only on the first successful
			      		   // load, so a like reload does not restart the stream.
			      		   if (!isCamData)
			      		   {
			      			   isCamData=true;

		      				    //Mpeg
			      			    if (camera.url_mjpeg==null && camera.url_mpeg!=null)
			      			    {
				      				// The VideoView is used only when there is no MJPEG URL but
				      				// there is an MPEG one. The snapshot button is hidden because
				      				// snapshots come only from decoded MJPEG frames.
				      				imageView.setVisibility(View.GONE);
				      				videoView.setVisibility(View.VISIBLE);
				      				snapshotButton.setVisibility(View.GONE);
				      				
				      				if (camera.hasHistory) {historyButton.setEnabled(true); historyButton.setVisibility(View.VISIBLE);} else historyButton.setVisibility(View.GONE);
			      			    }
			      			    else
			      			    {
			      			    	// Any other case, including one with neither stream URL, uses
			      			    	// the image view. play then starts only the streams whose URLs
			      			    	// are present.
			      			    	imageView.setVisibility(View.VISIBLE);
				      				videoView.setVisibility(View.GONE);
			      			    	
				      				if (camera.hasHistory) {historyButton.setEnabled(true); historyButton.setVisibility(View.VISIBLE);} else historyButton.setVisibility(View.GONE);
			      			    }
			      			    
		      			        play();
			      		   }
			      		   
			      	   }
			        });

		        }
		        catch (Exception e) { Log.e(getClass().getName(), e.toString()); }
	        }
	    };
	    thread.start();
	}

	/**
	 * Resets the matrix, scales the drawable to fit inside the frame by the smaller of the width
	 * and height ratios, then centres it. For example, a 640x480 image in a 1080x600 frame gives
	 * ratios 1.6875 and 1.25. Taking 1.25 makes it 800x600, offset by floor(280/2)=140 on x and 0
	 * on y.
	 */
	void setImageCenter()
	{
		if (imageView.getDrawable()!=null)
		{
		savedMatrix.reset();
		matrix.set(savedMatrix);
		
		float [] f = new float[9];
		matrix.getValues(f);
  		float curPositionX=f[Matrix.MTRANS_X];
  		float curPositionY=f[Matrix.MTRANS_Y];
		float currentWidth=f[Matrix.MSCALE_X]*imageView.getDrawable().getIntrinsicWidth();
		float currentHeight=f[Matrix.MSCALE_Y]*imageView.getDrawable().getIntrinsicHeight();
		
		float xScale=(float)imageFrameLayout.getWidth()/(float)imageView.getDrawable().getIntrinsicWidth();
  		float yScale=(float)imageFrameLayout.getHeight()/(float)imageView.getDrawable().getIntrinsicHeight();
		float scaleFactor=1;
  		if (xScale<yScale) { scaleFactor=xScale; } else scaleFactor=yScale;
  		matrix.postScale(scaleFactor, scaleFactor, 0, 0);
  		imageView.setImageMatrix(matrix);
  		
  		
		// Values are read again after the scale so the centring uses the scaled size.
		matrix.getValues(f);
  		curPositionX=f[Matrix.MTRANS_X];
  		curPositionY=f[Matrix.MTRANS_Y];
		currentWidth=f[Matrix.MSCALE_X]*imageView.getDrawable().getIntrinsicWidth();
		currentHeight=f[Matrix.MSCALE_Y]*imageView.getDrawable().getIntrinsicHeight();
		
		float newPositionX=0, newPositionY=0;
		// The floor keeps the offset on whole pixels. The image is never larger than the frame
		// here, so both offsets are zero or positive.
		newPositionX=(float)java.lang.Math.floor((imageFrameLayout.getWidth()-currentWidth)/2);
		newPositionY=(float)java.lang.Math.floor((imageFrameLayout.getHeight()-currentHeight)/2);
		
		matrix.postTranslate(newPositionX, newPositionY);
		imageView.setImageMatrix(matrix);
		}
	}
	
	/**
	 * Runs after a gesture. If the picture is smaller than the frame both ways, it is refitted and
	 * centred. Otherwise at most one translation pulls it back so no gap shows at an edge. Along
	 * an axis where the picture is smaller than the frame, it is centred instead. The branch
	 * depends on which side limited the fitted scale, and the second half repeats the first with
	 * the axes swapped.
	 */
	void fixImagePosition()
	{
		if (imageView.getDrawable()!=null)
		{
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		
		float [] f = new float[9];
		matrix.getValues(f);
  		float curPositionX=f[Matrix.MTRANS_X];
  		float curPositionY=f[Matrix.MTRANS_Y];
		float currentWidth=f[Matrix.MSCALE_X]*imageView.getDrawable().getIntrinsicWidth();
		float currentHeight=f[Matrix.MSCALE_Y]*imageView.getDrawable().getIntrinsicHeight();
		
		// For example, a 400x300 picture in a 1080x600 frame is smaller both ways. It is refitted
		// to the frame, which discards any zoom below the fitted size.
		if (currentWidth<imageFrameLayout.getWidth() && currentHeight<imageFrameLayout.getHeight())
		{
			setImageCenter();
		}
		else
		{
			float xScale=(float)imageFrameLayout.getWidth()/(float)imageView.getDrawable().getIntrinsicWidth();
			float yScale=(float)imageFrameLayout.getHeight()/(float)imageView.getDrawable().getIntrinsicHeight();  		
	  		float newPositionX=0, newPositionY=0, dWidth=0, dHeight=0;

			// Width limits the fit, so the horizontal edges are checked first.
			if (xScale<yScale)
			{
				// The left edge sits inside the frame, so the picture moves left by curPositionX,
				// for example 50 px for an edge at 50.
				if (curPositionX>0)
				{
					newPositionX=-curPositionX;
			  		newPositionY=0;
					// A positive dHeight means the picture is shorter than the frame, and the top
					// is moved to dHeight. For example, height 400 in 600 with the top at 150
					// gives dHeight 100 and a move of -50.
					dHeight=(float)java.lang.Math.floor((imageFrameLayout.getHeight()-currentHeight)/2);
			  		if (dHeight>0)
			  		{
			  			newPositionY=-(curPositionY-dHeight);
			  		}
			  		else if (dHeight<0)
					{
						// The picture is taller than the frame, so a gap at the top is closed, and
						// otherwise a gap at the bottom.
						if (curPositionY>0) newPositionY=-curPositionY;
						else if ((currentHeight+curPositionY)<imageFrameLayout.getHeight()) newPositionY=imageFrameLayout.getHeight()-(currentHeight+curPositionY);
					}
			  		
			  		matrix.postTranslate(newPositionX, newPositionY);
					imageView.setImageMatrix(matrix);
				}
				else
				{
					// The right edge falls short of the frame's right side. For example, width
					// 1600 at x -700 ends at 900 in a 1080 frame and moves 180 px right.
					if ((currentWidth+curPositionX)<imageFrameLayout.getWidth())
					{
						newPositionX=imageFrameLayout.getWidth()-(currentWidth+curPositionX);
				  		newPositionY=0;
						dHeight=(float)java.lang.Math.floor((imageFrameLayout.getHeight()-currentHeight)/2);
				  		if (dHeight>0)
				  		{
				  			newPositionY=-(curPositionY-dHeight);
				  		}
				  		else if (dHeight<0)
						{
							if (curPositionY>0) newPositionY=-curPositionY;
							else if ((currentHeight+curPositionY)<imageFrameLayout.getHeight()) newPositionY=imageFrameLayout.getHeight()-(currentHeight+curPositionY);
						}
				  		
				  		matrix.postTranslate(newPositionX, newPositionY);
						imageView.setImageMatrix(matrix);
					}
					else
					{
						// The horizontal edges are fine, so only the vertical edges are corrected,
						// with centring when the picture is shorter than the frame.
						if (curPositionY>0)
						{
					  		newPositionY=-curPositionY;
							newPositionX=0;
							dHeight=(float)java.lang.Math.floor((imageFrameLayout.getHeight()-currentHeight)/2);
					  		if (dHeight>0)
					  		{
					  			newPositionY=-(curPositionY-dHeight);
					  		}
					  		
					  		matrix.postTranslate(newPositionX, newPositionY);
							imageView.setImageMatrix(matrix);
						}
						else
						{
							// The bottom edge is above the frame's bottom, so the picture moves
							// down by the gap.
							if ((currentHeight+curPositionY)<imageFrameLayout.getHeight())
							{
						  		newPositionY=imageFrameLayout.getHeight()-(currentHeight+curPositionY);
								newPositionX=0;
								dHeight=(float)java.lang.Math.floor((imageFrameLayout.getHeight()-currentHeight)/2);
						  		if (dHeight>0)
						  		{
						  			newPositionY=-(curPositionY-dHeight);
						  		}
						  		
						  		matrix.postTranslate(newPositionX, newPositionY);
								imageView.setImageMatrix(matrix);
							}
						}
					}
				}
			}
			else
			{
				// Height limits the fit. This mirrors the branch above, checking the top edge
				// first and then centring or clamping horizontally.
				if (curPositionY>0)
				{
					newPositionY=-curPositionY;
					newPositionX=0;
					dWidth=(float)java.lang.Math.floor((imageFrameLayout.getWidth()-currentWidth)/2);
			  		if (dWidth>0)
			  		{
			  			newPositionX=-(curPositionX-dWidth);
			  		}
			  		else if (dWidth<0)
					{
						if (curPositionX>0) newPositionX=-curPositionX;
						else if ((currentWidth+curPositionX)<imageFrameLayout.getWidth()) newPositionX=imageFrameLayout.getWidth()-(currentWidth+curPositionX);
					}
			  		
			  		matrix.postTranslate(newPositionX, newPositionY);
					imageView.setImageMatrix(matrix);
				}
				else
				{
					// The bottom edge is above the frame's bottom, so the picture moves down by
					// the gap, with horizontal centring or clamping in the same step.
					if ((currentHeight+curPositionY)<imageFrameLayout.getHeight())
					{
				  		newPositionY=imageFrameLayout.getHeight()-(currentHeight+curPositionY);
						newPositionX=0;
						dWidth=(float)java.lang.Math.floor((imageFrameLayout.getWidth()-currentWidth)/2);
				  		if (dWidth>0)
				  		{
				  			newPositionX=-(curPositionX-dWidth);
				  		}
				  		else if (dWidth<0)
						{
							if (curPositionX>0) newPositionX=-curPositionX;
							else if ((currentWidth+curPositionX)<imageFrameLayout.getWidth()) newPositionX=imageFrameLayout.getWidth()-(currentWidth+curPositionX);
						}
				  		
				  		matrix.postTranslate(newPositionX, newPositionY);
						imageView.setImageMatrix(matrix);
					}
					else
					{
						// The vertical edges are fine, so only horizontal gaps are closed. The
						// picture is centred if it is narrower than the frame.
						if (curPositionX>0)
						{
							newPositionX=-curPositionX;
					  		newPositionY=0;
							dWidth=(float)java.lang.Math.floor((imageFrameLayout.getWidth()-currentWidth)/2);
					  		if (dWidth>0)
					  		{
					  			newPositionX=-(curPositionX-dWidth);
					  		}
					  		
					  		matrix.postTranslate(newPositionX, newPositionY);
							imageView.setImageMatrix(matrix);
						}
						else
						{
							// The right edge falls short of the frame's right side, so the picture
							// moves right by the gap.
							if ((currentWidth+curPositionX)<imageFrameLayout.getWidth())
							{
								newPositionX=imageFrameLayout.getWidth()-(currentWidth+curPositionX);
						  		newPositionY=0;
								dWidth=(float)java.lang.Math.floor((imageFrameLayout.getWidth()-currentWidth)/2);
						  		if (dWidth>0)
						  		{
						  			newPositionX=-(curPositionX-dWidth);
						  		}
						  		
						  		matrix.postTranslate(newPositionX, newPositionY);
								imageView.setImageMatrix(matrix);
							}
						}
					}
				}
			}
		}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		Window win = this.getWindow();
		// Keeps the screen on while a stream is watched and hides the status bar. Both are set on
		// every start.
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
	    // The interstitial appears only if one was requested at creation and has finished loading.
	    // The activity still closes either way.
	    if (mInterstitialAd != null && mInterstitialAd.isLoaded())
	    {
	    	mInterstitialAd.show();
	    }
		

		super.onBackPressed();
		// Set after super.onBackPressed has finished the activity, so the back-slide animation
		// applies to this exit.
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// No items are inflated, so the menu has nothing to show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The Up arrow goes through onBackPressed, so the interstitial and the exit animation
		// behave as they do for the back key.
		case android.R.id.home:
			overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
			onBackPressed();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
		}
	}

	/**
	 * Writes the bitmap as a PNG named from the current time, registers it with the media scanner,
	 * and confirms with a toast. The time pattern changes once per second, so two saves in the
	 * same second get the same name and the second one replaces the first file.
	 */
	private void saveSnapshot(Bitmap img)
	{
		boolean res = false;
		File imageFile;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String currentDateandTime = sdf.format(new Date());
		String photoName="LCV - "+ currentDateandTime;
		
		// A null or recycled bitmap skips the write. res stays false, so no toast appears, but the
		// flag and button below are still reset.
		if (img!=null && !img.isRecycled())  
		{
			File storagePath = new File(Environment.getExternalStorageDirectory() + "/WebCameraOnline/");
			// If the folder cannot be created, the FileOutputStream constructor throws and the
			// catch logs it.
			storagePath.mkdirs();
			imageFile = new File(storagePath,String.format("%s.png",photoName));
			
			try
			{
				FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality argument of 100 has no effect. res is the
				// compress result.
				res = img.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				if(fileOutputStream != null)
				{
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			}
			catch (Exception e)
			{
				res = false;
				Log.e(getClass().getName(), "Unable to write the image to gallery", e);
			}
			
			// The media store takes no file path in an insert on current Android, so the media
			// scanner adds the file, once it is written.
			if (res) MediaScannerConnection.scanFile(this, new String[] { imageFile.getAbsolutePath() }, new String[] { "image/png" }, null);
		}
		
		// The toast and the media scanner both wait for a file that was written whole.
		if (res)
		{
			Toast toast = Toast.makeText(this, getResources().getString(R.string.title_snapshot), Toast.LENGTH_LONG);
			toast.show();
		}
		
		// Cleared on every path, so a failed save does not leave the button disabled or the next
		// frame also being saved.
		saveSnapshot=false;
		snapshotButton.setEnabled(true);
	}

	/**
	 * Receives each decoded MJPEG frame and posts the work to the UI thread, whichever thread
	 * delivered the frame.
	 */
	@Override
	public void onNextFrame(final Bitmap img) 
	{
		runOnUiThread(new Runnable() {
           @Override
           public void run() {

        	   imageView.setImageBitmap(img);
        	   
        	   // Recentres only when both the width and height differ from the last frame's. The
        	   // initial zeros make this true once the frame has been laid out, as does a rotation
        	   // from 1080x600 to 600x1080.
        	   if (imageFrameLayoutWidth!=imageFrameLayout.getWidth() && imageFrameLayoutHeight!=imageFrameLayout.getHeight())
        	   {
        		   imageFrameLayoutWidth=imageFrameLayout.getWidth();
        		   imageFrameLayoutHeight=imageFrameLayout.getHeight();
        		   setImageCenter();
       			   imageView.setVisibility(View.VISIBLE);
        	   }
        	   
        	   // Saves the exact frame just displayed.
        	   if (saveSnapshot) saveSnapshot(img);
        	   
        	   if (isFirstFrame)
        	   {
        		   isFirstFrame=false;
        		   imageView.setVisibility(View.VISIBLE);
        		   progressBar.setVisibility(View.GONE);
        		   snapshotButton.setEnabled(true);
        	   }
           }
          });
	}
	
	/**
	 * Stops both players first, so a repeated call never runs two streams. MJPEG wins when both
	 * URLs are present. With the empty URLs set by onCreate, the call from onResume starts nothing
	 * until loadCamera calls play again.
	 */
	void play()
	{
		stop();
		
		//Mjpeg
  		if (camera.url_mjpeg!=null && camera.url_mjpeg.length()>0)
  		{
  			videoStream.setSource(camera.url_mjpeg);
  			// The listener is set before start so the first frames already reach onNextFrame.
  			videoStream.setHandlerListener(this);
  			videoStream.start();
  		}
  		//Mpeg
  		else if (camera.url_mpeg!=null && camera.url_mpeg.length()>0)
  		{
  			videoView.setVideoURI(Uri.parse(camera.url_mpeg));
  			videoView.requestFocus();
  			videoView.start();
  		}
	}
	
	/**
	 * Stops both paths without checking which one is active.
	 */
	void stop()
	{
		videoStream.stop();
		
		videoView.stopPlayback();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if (adView != null) adView.pause();
		
		// Playback stops while the activity is hidden, and onResume restarts it through play.
		stop();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (adView != null) adView.resume();
		
		play();
	}
	
	@Override 
	public void onDestroy() 
	{
		// The ad is destroyed and the streams stopped before super.onDestroy, while the views
		// still exist.
		if (adView != null) adView.destroy();
		
		stop();
		
		super.onDestroy();
	}

	  /**
	   * Dispatches every button by id. The PTZ buttons send their command URL, and the others
	   * handle snapshot, history, PTZ panel, fullscreen and like.
	   */
	  @Override
	  public void onClick(View src) 
	  {
	     switch (src.getId()) 
	     {
	     case R.id.topLeftButton:
	    	 loadURLPTZ(camera.move_up_left);
	    	 break;
	     case R.id.topButton:
	    	 loadURLPTZ(camera.move_up);
	    	 break;
	     case R.id.topRightButton:
	    	 loadURLPTZ(camera.move_up_right);
	    	 break;
	     case R.id.leftButton:
	    	 loadURLPTZ(camera.move_left);
	    	 break; 
	     case R.id.homeButton:
	    	 loadURLPTZ(camera.move_home);
	    	 break;
	     case R.id.rightButton:
	    	 loadURLPTZ(camera.move_right);
	    	 break;
	     case R.id.bottomLeftButton:
	    	 loadURLPTZ(camera.move_down_left);
	    	 break;
	     case R.id.bottomButton:
	    	 loadURLPTZ(camera.move_down);
	    	 break;
	     case R.id.bottomRightButton:
	    	 loadURLPTZ(camera.move_down_right);
	    	 break;
	     case R.id.zoomOutButton:
	    	 loadURLPTZ(camera.zoom_out);
	    	 break;
	     case R.id.zoomInButton:
	    	 loadURLPTZ(camera.zoom_in);
	    	 break;
	     case R.id.stopButton:
	    	 loadURLPTZ(camera.move_stop);
	    	 break;
	     case R.id.snapshotButton:
		   		// Only MJPEG sets the flag, and onNextFrame then saves the next frame. The button
		   		// stays disabled until saveSnapshot enables it again.
		   		if (camera.url_mjpeg!=null && camera.url_mjpeg.length()>0)
		   		{
		   			snapshotButton.setEnabled(false);
		   			saveSnapshot=true;
		   		}
		   		else if (camera.url_mpeg!=null && camera.url_mpeg.length()>0)
		   		{
		   		}
	    	   break;
	     case R.id.historyButton:
	    	   Intent intent=new Intent(this, HistoryActivity.class);
	    	   startActivity(intent);
	    	   break;
	     case R.id.ptzButton:
	    	 // Toggles the PTZ grid and hides the info text so the two do not overlap.
	    	 if (ptzGridLayout.getVisibility()==View.VISIBLE) ptzGridLayout.setVisibility(View.GONE);
	    	 else ptzGridLayout.setVisibility(View.VISIBLE);
	    	 textView.setVisibility(View.GONE);
	    	 
	    	 break;
	     case R.id.fullscreenButton:
				// Fullscreen hides the action bar, the ad and the action row. Touching the picture
				// or video undoes this just as the second branch does.
				if (getActionBar().isShowing())
				{
					getActionBar().hide();
					fullscreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_fullscreen_off, 0, 0);
					if (adView != null)
					{
						adView.pause();
						adView.setVisibility(View.GONE);
					}
					actionsLinearLayout.setVisibility(View.GONE);
					
					textView.setVisibility(View.GONE);
				}
				else
				{
					getActionBar().show();
					fullscreenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_fullscreen_on, 0, 0);
					if (adView != null)
					{
						adView.setVisibility(View.VISIBLE);
						adView.resume();
					}
					actionsLinearLayout.setVisibility(View.VISIBLE);
				}
	    	   break;
	     case R.id.likeButton:
				// The like is sent through loadCamera with a like flag added. The response
				// refreshes the like state and count, and isCamData prevents playback from
				// restarting.
				String url_camera="https://api.camview.example/cameras/camera.php?id="+camera.id+"&like";
				try { url_camera+="&device_uid="+URLEncoder.encode(MainActivity.device_uid, "UTF-8"); } catch (UnsupportedEncodingException e) { Log.e(getClass().getName(), e.toString()); }
				try { url_camera+="&locale="+URLEncoder.encode(getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) { Log.e(getClass().getName(), "loadVideos UnsupportedEncodingException "+e); }
				loadCamera(url_camera);
	    	   break;
	     }
	  }
	  
	  /**
	   * Sends one GET to a PTZ command URL on a new thread and throws the response body away.
	   * Errors are only logged, so the UI gives no feedback.
	   */
	  void loadURLPTZ(final String url_path)
	  {
	        Runnable runnable = new Runnable() 
	        {
	            @Override
	            public void run() 
	            {	    	    	            	
	            	try
	            	{
	                    // Installs a new, empty CookieManager as the process-wide default on each
	                    // call, replacing any handler and cookies that were set before.
	                    CookieManager cookieManager = new CookieManager();
						CookieHandler.setDefault(cookieManager);
	            		
	            		URL url = new URL(url_path);
						URLConnection con = url.openConnection();
						// getInputStream sends the request. The stream is closed at once because
						// only the camera's side effect matters.
						con.getInputStream().close();
						con.getContentEncoding();
	            	}
	            	catch (Exception e)
	    	        {
	    	            Log.e(CameraActivity.this.getClass().getName(), e.toString());
	    	        }
	            }
	        };
	        new Thread(runnable).start();
	  }
}
