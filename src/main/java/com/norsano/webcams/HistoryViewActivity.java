/*
 * Shows one image from the shared list HistoryActivity.items at the static index pos, lets the
 * user step backward and forward through that list with wraparound, pan and pinch-zoom the image,
 * and save it as a PNG. onWindowFocusChanged and the prev/next buttons call viewImage, which
 * either shows the loaded drawable and centers it with setImageCenter, or shows a progress bar and
 * polls every second until the drawable appears. The touch listener edits the shared matrix and
 * savedMatrix while a gesture runs, and on release fixImagePosition shifts the image so no gap
 * shows at an edge. The layout must supply imageFrameLayout, imageView, progressBar, the three
 * buttons and adView, because onCreate looks each of them up by id.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryViewActivity extends Activity implements View.OnClickListener {

	FrameLayout imageFrameLayout;
	int imageFrameLayoutWidth = 0;
	/**
	 * Last frame size seen by viewImage; it is replaced only when both width and height differ
	 * from the stored values.
	 */
	int imageFrameLayoutHeight = 0;	
	private ImageView imageView;
	//matrices for zooming and panning
	Matrix matrix = new Matrix();
     Matrix savedMatrix = new Matrix();
     // We can be in one of these 3 states
     static final int NONE = 0;
     static final int DRAG = 1;
     static final int ZOOM = 2;
     /**
      * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands at least
      * 10 px away, NONE once any finger lifts.
      */
     int mode = NONE;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
     /**
      * Finger spacing when the zoom started; each move scales by newDist / oldDist, so fingers
      * spread from 100 px to 150 px give a scale of 1.5 about midPoint.
      */
     float oldDist = 1f;
     
     ProgressBar progressBar;
     Button snapshotButton;
     Button prevButton;
     Button nextButton;
     Menu mOptionsMenu; 	    	  
     AdView adView;
     /**
      * Static, so it is set once when the class loads and keeps the last viewed index across
      * instances of this activity; it starts at the last item.
      */
     static int pos = HistoryActivity.items.size() - 1;     
     /**
      * Hour of the current UTC time in the 12-hour "hh" pattern, so it ranges from 1 to 12; for
      * example 15:00 UTC gives "03", which parses to 3.
      */
     int curHour = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_view);
		  		
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		
    	setTitle("");
    	    	
    	// Look up the AdView as a resource and load a request.
    	adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    // permitAll lifts StrictMode checks on the main thread, which is where saveSnapshot writes
	    // its file when the snapshot button is clicked.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);

        imageFrameLayout = (FrameLayout)findViewById(R.id.imageFrameLayout);    	              
        imageView = (ImageView)findViewById(R.id.imageView);
        // The image stays hidden until viewImage has a drawable to show; the progress bar covers
        // the wait.
        imageView.setVisibility(View.GONE); 
        imageView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP match for any finger.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // savedMatrix is the base for the whole gesture; each move rebuilds matrix
                    // from it using the total offset since touch-down, so offsets do not pile up
                    // event by event.
                    savedMatrix.set(matrix);
                    startPoint.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // The 10 px minimum keeps oldDist away from zero, which would make the later
                    // newDist / oldDist scale explode.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(midPoint, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                	// Lifting any finger ends the gesture, and the image is then pulled back so it
                	// covers or centers in the frame.
                	mode = NONE;
                	fixImagePosition();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);                         
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    break;
                }
				view.setImageMatrix(matrix);
				return true;
			}
			
			// Distance between the first two pointers; pointers at (0,0) and (30,40) give 50.
			private float spacing(MotionEvent event) {
			   float x = event.getX(0) - event.getX(1);
			   float y = event.getY(0) - event.getY(1);
			   return FloatMath.sqrt(x * x + y * y);
			}

		  	// Stores the average of the first two pointer positions in point; this is the pivot
		  	// for postScale.
		  	private void midPoint(PointF point, MotionEvent event) {
			   float x = event.getX(0) + event.getX(1);
			   float y = event.getY(0) + event.getY(1);
			   point.set(x / 2, y / 2);
			}
		});
    	                        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        prevButton = (Button) findViewById(R.id.prevButton);
		prevButton.setOnClickListener(this);
		prevButton.setEnabled(true);
		
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		nextButton.setEnabled(true);
		
		snapshotButton = (Button) findViewById(R.id.snapshotButton);
		snapshotButton.setOnClickListener(this);
		snapshotButton.setEnabled(false);
		
		SimpleDateFormat sdf= new SimpleDateFormat("hh");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		
		curHour = Integer.parseInt(sdf.format(new Date().getTime())); 	   
	}
	
	/**
	 * Shows the item at pos: its hours-ago value becomes the title, and the snapshot button is
	 * enabled only while a drawable is on screen.
	 */
	void viewImage()
    {        	  
    	setTitle(HistoryActivity.items.get(pos).houres_ago + " " + getResources().getString(R.string.history_hours_ago));
    	
    	snapshotButton.setEnabled(false);	
  	   
		if(HistoryActivity.items.get(pos).thumbnailDrawable != null){
			imageView.setImageDrawable(HistoryActivity.items.get(pos).thumbnailDrawable);
			imageView.setVisibility(View.VISIBLE);
												
			// The stored size is refreshed only when width and height have both changed.
			if(imageFrameLayoutWidth != imageFrameLayout.getWidth() && imageFrameLayoutHeight != imageFrameLayout.getHeight()){
				imageFrameLayoutWidth = imageFrameLayout.getWidth();
				imageFrameLayoutHeight = imageFrameLayout.getHeight();
			}
			setImageCenter();
					
			progressBar.setVisibility(View.GONE);	
 		    snapshotButton.setEnabled(true);
		}else{							
			// With no drawable yet, the placeholder is set but hidden while the progress bar
			// shows.
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.preview));
			imageView.setVisibility(View.GONE);
			progressBar .setVisibility(View.VISIBLE);		

		   		// poll once a second until the image for this position has loaded
		   		Timer myTimer = new Timer();
		   		// First check runs after 1000 ms and repeats every 1000 ms; the Timer runs the
		   		// task on its own thread, so the work is posted back to the UI thread.
		   		myTimer.schedule(new TimerTask() {
		   		
		   			// Index captured when the task is scheduled; if the user has moved on, pos no
		   			// longer matches it and the poll stops.
		   			final int position=pos;
					   public void run()
					   {
						    runOnUiThread(new Runnable() {
						    	public void run() {
						    		// Stops once the viewer is left, or the image's download ended without it.
						    		if(position == pos && !isFinishing() && (HistoryActivity.items.get(position).thumbnailDrawable != null || HistoryActivity.items.get(position).isLoadingThumbnail)){ 
						    			if(HistoryActivity.items.get(position).thumbnailDrawable != null){
						    				imageView.setImageDrawable(HistoryActivity.items.get(position).thumbnailDrawable);
						    				  imageView.setVisibility(View.VISIBLE);
						    				  progressBar.setVisibility(View.GONE);
						    				  snapshotButton.setEnabled(true);

											   setImageCenter();
						    				   
											   // cancel stops further runs of the task and purge
											   // drops the cancelled task; every viewImage call
											   // that finds no drawable starts a new Timer.
											   myTimer.cancel();
											   myTimer.purge();
											}
						    		}else{
						    			myTimer.cancel();
						    			myTimer.purge();
						    		}
						    	}
						    });
						       
					   }
		   		}, 1000, 1000);		     	
		}
    }
               
    
    /**
     * Resets zoom and fits the whole image in the frame. Example: a 1080x1920 frame and a 640x480
     * image give ratios 1.6875 and 4.0, so the scale is 1.6875 and the image becomes 1080x810; it
     * is then moved down by floor((1920 - 810) / 2) = 555 to center it.
     */
    void setImageCenter(){    	
    	if(imageView.getDrawable() != null){
	        	// Both matrices start from identity, so any earlier pan or zoom is discarded
	        	// before the fit scale is applied.
	        	savedMatrix.reset();	     	    	        	    	        	    	                 	                		   
	    		matrix.set(savedMatrix);
	    		float values[] = new float[9];
	    		matrix.getValues(values);
	    		float x = values[Matrix.MTRANS_X];
	    		float y = values[Matrix.MTRANS_Y];
	    		float width_img = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
	    		float height_img = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();
	    		float ratio_for_width = (float)imageFrameLayout.getWidth() / (float)imageView.getDrawable().getIntrinsicWidth();
	    		float ratio_for_height = (float)imageFrameLayout.getHeight() / (float)imageView.getDrawable().getIntrinsicHeight();
	    		float scale_for_center = ratio_for_width < ratio_for_height ? ratio_for_width : ratio_for_height;
			    matrix.postScale(scale_for_center, scale_for_center, 0, 0);
			    imageView.setImageMatrix(matrix);
			    
	    		// The translation is measured again after scaling, because the centering offset
	    		// depends on the scaled size.
	    		matrix.getValues(values);
	    		x = values[Matrix.MTRANS_X];
	    		y = values[Matrix.MTRANS_Y];
	    		width_img = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
	    		height_img = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();
	    		float bound_x = (float) Math.floor((imageFrameLayout.getWidth() - width_img) / 2);
	    		float bound_y = (float) Math.floor((imageFrameLayout.getHeight() - height_img) / 2);        			    		    		
	    		matrix.postTranslate(bound_x,bound_y);
	    		imageView.setImageMatrix(matrix);     
    	}           
    }
    
    /**
     * Runs after a gesture ends and corrects the image position from the current translation (x,
     * y) and scaled size, applying at most one correcting translation.
     */
    void fixImagePosition(){
    	
    	if(imageView.getDrawable() != null){        	        	    	        	    	               	                		    		
			// savedMatrix is made equal to the displayed matrix before any correction is measured.
			savedMatrix.set(matrix);								
    		matrix.set(savedMatrix);
    		float values[] = new float[9];
    		matrix.getValues(values);
    		float x = values[Matrix.MTRANS_X];
    		float y = values[Matrix.MTRANS_Y];
    		float width_img = values[Matrix.MSCALE_X] * imageView.getDrawable().getIntrinsicWidth();
    		float height_img = values[Matrix.MSCALE_Y] * imageView.getDrawable().getIntrinsicHeight();
    		
    		// An image smaller than the frame in both directions is recentered, and this also
    		// resets the zoom to the fit scale.
    		if(width_img < imageFrameLayout.getWidth() && height_img < imageFrameLayout.getHeight()){
    			setImageCenter();
    			return;
    		}
    		
    		float ratio_for_width = (float)imageFrameLayout.getWidth() / (float)imageView.getDrawable().getIntrinsicWidth();
    		float ratio_for_height = (float)imageFrameLayout.getHeight() / (float)imageView.getDrawable().getIntrinsicHeight();
    		
    		// A smaller width ratio means the image's fit is limited by width, so horizontal gaps
    		// are checked first; the else branch handles the height-limited case the same way with
    		// the axes swapped.
    		if(ratio_for_width < ratio_for_height){
    			// A left gap (x > 0) is closed by moving left by x; for example, x = 40 gives
    			// bound_x = -40 and the left edge lands at 0.
    			if(x > 0){    				
    				float bound_x = -1 * x;
    				float bound_y = 0;
					// Half the unused height; a positive value means the image is shorter than the
					// frame, so its top edge is moved to delta_h. Example: frame height 1920,
					// height_img 810 and y 300 give delta_h 555 and bound_y 255.
					float delta_h = (float) Math.floor((imageFrameLayout.getHeight() - height_img) / 2);
					if(delta_h > 0){									
						bound_y = -1 * (y - delta_h);		
					}else if(delta_h < 0 && y > 0){
						bound_y = -1 * y;		
					}else if(delta_h < 0 && (height_img + y) < imageFrameLayout.getHeight()){
						bound_y = imageFrameLayout.getHeight() - (height_img + y);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 				
    			}else if((width_img + x) < imageFrameLayout.getWidth()){
    				float bound_x = imageFrameLayout.getWidth() - (width_img + x);
    				float bound_y = 0;
					float delta_h = (float) Math.floor((imageFrameLayout.getHeight() - height_img) / 2);
					if(delta_h > 0){									
						bound_y = -1 * (y - delta_h);		
					}else if(delta_h < 0 && y > 0){
						bound_y = -1 * y;		
					}else if(delta_h < 0 && (height_img + y) < imageFrameLayout.getHeight()){
						bound_y = imageFrameLayout.getHeight() - (height_img + y);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
    			}else if(y > 0){
    				float bound_x = 0;    				
    				float bound_y = -1 * y;
					float delta_h = (float) Math.floor((imageFrameLayout.getHeight() - height_img) / 2);
					if(delta_h > 0){									
						bound_y = -1 * (y - delta_h);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
      			}else if((height_img + y) < imageFrameLayout.getHeight()){
      				float bound_x = 0;
    				float bound_y = imageFrameLayout.getHeight() - (height_img + y);
					float delta_h = (float) Math.floor((imageFrameLayout.getHeight() - height_img) / 2);
					if(delta_h > 0){									
						bound_y = -1 * (y - delta_h);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
      			}	
    		}else{
    			// Height-limited fit: top and bottom gaps are checked first, with the horizontal
    			// correction applied in the same translation.
    			if(y > 0){
    				float bound_x = 0;
    				float bound_y = -1 * y;
					// Half the unused width; a positive value centers the image horizontally by
					// moving its left edge to delta_w.
					float delta_w = (float) Math.floor((imageFrameLayout.getWidth() - width_img) / 2);
					if(delta_w > 0){									
						bound_x = -1 * (x - delta_w);		
					}else if(delta_w < 0 && x > 0){
						bound_x = -1 * x;		
					}else if(delta_w < 0 && (width_img + x) < imageFrameLayout.getWidth()){
						bound_x = imageFrameLayout.getWidth() - (width_img + x);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 				
    			}else if((height_img + y) < imageFrameLayout.getHeight()){
    				float bound_x = 0;
    				float bound_y = imageFrameLayout.getHeight() - (height_img + y);
					float delta_w = (float) Math.floor((imageFrameLayout.getWidth() - width_img) / 2);
					if(delta_w > 0){									
						bound_x = -1 * (x - delta_w);		
					}else if(delta_w < 0 && x > 0){
						bound_x = -1 * x;		
					}else if(delta_w < 0 && (width_img + x) < imageFrameLayout.getWidth()){
						bound_x = imageFrameLayout.getWidth() - (width_img + x);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
      			}else if(x > 0){
      				float bound_x = -1 * x;
      				float bound_y = 0;
					float delta_w = (float) Math.floor((imageFrameLayout.getWidth() - width_img) / 2);
					if(delta_w > 0){									
						bound_x = -1 * (x - delta_w);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
      			}else if((width_img + x) < imageFrameLayout.getWidth()){
      				float bound_x = imageFrameLayout.getWidth() - (width_img + x);
    				float bound_y = 0;					
					float delta_w = (float) Math.floor((imageFrameLayout.getWidth() - width_img) / 2);
					if(delta_w > 0){									
						bound_x = -1 * (x - delta_w);		
					}
					matrix.postTranslate(bound_x,bound_y);
					imageView.setImageMatrix(matrix); 
      			}
    		} 
    	}    	
    }
                
    @Override
	public void onStart()
	{
		super.onStart();
    	// Keep-screen-on and fullscreen are set on every start.
    	Window win = getWindow();
    	win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);			
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
	}
    
	/**
	 * The back animation is set after super.onBackPressed has started finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}
	
	 /**
	  * Returning true lets the menu show, but no items are added to it.
	  */
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	  }
	 
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {	    
	    	// The home arrow uses the same back animation and then leaves through onBackPressed
	    	// and finish.
	    	case android.R.id.home:
	    		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	   		 	onBackPressed();
	   		 	finish();
	   		 	break;
	      default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	  } 
	
	   @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);		
			
				//Handle orientation change
				if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){						
						
				}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){												
									
				}				    
				
				// Recentering waits for the next layout pass, because the frame size for the new
				// orientation is known only then; the listener removes itself, so it runs once.
				if(HistoryActivity.items.get(pos).thumbnailDrawable != null){
					imageView.getViewTreeObserver().addOnGlobalLayoutListener(
			 	            new ViewTreeObserver.OnGlobalLayoutListener() {
			 	                @Override
			 	                public void onGlobalLayout() {
			 	                	imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			 	                	
			 	                	setImageCenter();
			 	                }
			 	            });
				}
		}	   
	   
	   /**
	    * Writes the bitmap as a PNG named from the current local time into a folder on external
	    * storage. A null or recycled bitmap writes nothing and shows no toast.
	    */
	   private void saveSnapshot(Bitmap img) {
		    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		    String currentDateandTime = sdf.format(new Date());
		    
		    String imageName = "LCV - " + currentDateandTime;
		    
		    boolean imageSaved = false;
		    
		    if(img != null && !img.isRecycled()){
		    	//save image
				File storagePath = new File(Environment.getExternalStorageDirectory() + "/WebCameraOnline/");            
		    	// mkdirs returns false if the folder already exists; if the folder still cannot be
		    	// created, opening the stream throws and the catch logs it.
		    	storagePath.mkdirs();
		    	
		                File imageFile = new File(storagePath, String.format("%s.png", imageName));
		                try
		                {
		                    FileOutputStream out = new FileOutputStream(imageFile);
		                    // imageSaved holds the result of compress, so a failed encode also
		                    // suppresses the gallery scan and the toast.
		                    imageSaved = img.compress(Bitmap.CompressFormat.PNG, 100, out);
		                    if (out != null)
		                    {
		                        out.flush();
		                        out.close();
		                    }
		                }
		                catch (Exception e)
		                {
		                    imageSaved = false;
		                    Log.e(this.getClass().getName(), "Unable to write the image to gallery",e);
		                }
		                // add the written picture to the gallery so we don't need to restart the phone or add it manually
		                if (imageSaved) MediaScannerConnection.scanFile(this, new String[] { imageFile.getAbsolutePath() }, new String[] { "image/png" }, null);
		    }
		    // The toast appears only when the file was written whole.
		    if(imageSaved){
		    	// produce a toast to be shown when the screenshot/image is saved
	    		Toast.makeText(this, getResources().getString(R.string.title_snapshot) ,Toast.LENGTH_LONG).show();
		    }
		}
	   
	   /**
	    * The ad is paused and resumed together with the activity.
	    */
	   @Override
		protected void onPause() {	    	
		    super.onPause();
		    if (adView != null) {
		      adView.pause();
		    }
		}
	   
	   @Override
		protected void onResume() {		    
	    	super.onResume();	   
		    if (adView != null) {
		      adView.resume();
		    }
		}
	   
	   /**
	    * viewImage runs on every focus change, both gained and lost, so the current image is shown
	    * again each time.
	    */
	   @Override
		 public void onWindowFocusChanged(boolean hasFocus) {	
			super.onWindowFocusChanged(hasFocus);
			
			viewImage();
			
		 }
	   
	   /**
	    * The ad is destroyed before the activity itself is torn down.
	    */
	   @Override
	   public void onDestroy() {
	  	 if (adView != null) {
	         adView.destroy();
	     }
	     super.onDestroy();
	   }

	
	@Override
	public void onClick(View src) {
		
		switch (src.getId()) {
	
		case R.id.snapshotButton:
			if(HistoryActivity.items.get(pos).thumbnailDrawable != null){
				// The cast requires the thumbnail to be a BitmapDrawable.
				Bitmap bitmap=((BitmapDrawable)HistoryActivity.items.get(pos).thumbnailDrawable).getBitmap();	
				saveSnapshot(bitmap);
			}				        
	        break; 
		// Wraps backward: with 24 items, pos 0 becomes 23.
		case R.id.prevButton:	
			pos--;
			if(pos < 0 )
				pos = HistoryActivity.items.size() - 1;
			
			viewImage();
			break;
		// Wraps forward: with 24 items, pos 23 becomes 0.
		case R.id.nextButton:	
			pos++;
			if(pos > HistoryActivity.items.size() - 1 )
				pos = 0;
			
			viewImage();
			break;
		}
	}
		
			
}
