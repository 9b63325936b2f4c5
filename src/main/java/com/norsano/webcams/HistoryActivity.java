/*
 * Shows a grid of past hourly snapshots of the camera held in CameraActivity.camera, newest first,
 * and downloads each snapshot image in the background. onCreate clears the shared static items
 * list, walks back hour by hour in UTC from the hour before the current one, and adds a History
 * entry for each hour whose history_utc_N URL is non-empty, recording how many hours back it lies.
 * Each entry then gets an ImageLoader task keyed by its list index; when a download finishes on
 * the UI thread, the entry receives its drawable and the HistoryGridAdapter, which shares the same
 * list, redraws. The lifecycle methods keep the screen on and fullscreen, drive the banner ad and
 * play slide animations on leaving.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

//---------------------------------------

public class HistoryActivity extends Activity 
{
	GridView      gridView;
	HistoryGridAdapter  gridAdapter;
	AdView        adView;
	/**
	 * Static, so the list outlives any one activity instance and is refilled from empty by each
	 * onCreate; the adapter reads this same object.
	 */
	public static List<History>  items = new ArrayList<History>();
	ProgressBar progressBar;
	
	//---------------------------------------
	
	public class ImageLoaderResult 
	{
		/**
		 * Carries one download's outcome from the worker thread to onPostExecute; drawable stays
		 * null when the download or decode fails.
		 */
		public Drawable drawable = null;
		public int              pos = 0;
		public String           url = null;
	}

	//---------------------------------------
	
	private class ImageLoader extends AsyncTask<String, Void, ImageLoaderResult > 
	{
		//---------------------------------------

		@Override
		protected ImageLoaderResult doInBackground(String... params) 
		{
			// Fields are filled one at a time, so an exception leaves the rest at their defaults:
			// a bad index keeps pos 0 and url null, which fails the url check in onPostExecute.
			ImageLoaderResult result = new ImageLoaderResult();
			
			try 
			{
				// params[1] is the list index, written as a string by the loop that starts the
				// tasks. It is read first, so a failed download still reports its own item.
				result.pos      = Integer.parseInt(params[1]);
				result.url      = params[0];
				// The download and decode run on the task's worker thread, off the UI thread.
				InputStream in  = (InputStream)new URL(params[0]).getContent();
				result.drawable = Drawable.createFromStream( in, "src name" );
				in.close();
			}
			catch (Exception e) 
			{
				// The failure is only logged; the item later gets a null drawable and its loading
				// flag cleared.
				Log.e( HistoryActivity.this.getClass().getName(), "LoadImageFromWebOperations " + e );
			}
			
			return result;
		}

		//---------------------------------------

        @Override
        protected void onPostExecute(ImageLoaderResult result ) 
        {
			// Runs on the UI thread. It clears the loading flag whether or not a drawable arrived,
			// then redraws the grid. A task of a screen since rebuilt (rotation, another camera)
			// finds its position gone or holding another image, and changes nothing.
			if( result.pos >= items.size() || !items.get( result.pos ).url.equals( result.url ) ) return;
			History history = items.get( result.pos );
			history.thumbnailDrawable = result.drawable;
			history.isLoadingThumbnail = false;
			// Redraws the whole grid, so the cell for result.pos swaps its placeholder for the
			// image.
			gridAdapter.notifyDataSetChanged();
        }
		
    }	

	//---------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// Slide animation as this screen opens; the reverse pair plays when leaving through back
		// or up.
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		//---------------------------------------
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarPreloader);	
		// Visible while the list is built and the downloads are started; hidden at the end of
		// onCreate.
		progressBar.setVisibility(View.VISIBLE);	
		
		//---------------------------------------
		
		gridView  = (GridView) findViewById(R.id.gridView);
		// The adapter receives the same list object, so the clear and adds below reach it through
		// the notifyDataSetChanged at the end.
		gridAdapter = new HistoryGridAdapter(this, items);
		gridView.setAdapter(gridAdapter);	
		
		//---------------------------------------
		
		items.clear();
	
		// The hour of day in UTC, parsed from two digits to 0..23; each history_utc_N field is
		// matched below against pos == N.
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int curHour = Integer.parseInt(sdf.format( (new Date()).getTime() ));
        
        // walk back through the previous hours, newest first
        int pos= curHour-1;
        // At midnight UTC, curHour 0 starts the walk at hour 23.
        if( pos<0 ) pos=23;
        
        int n = 0;
        // Worked example: curHour 5 gives pos 4 (n 1), 3, 2, 1, 0 (n 5), then 23 (n 6) down to 6
        // (n 23); the next step reaches 5 and ends the loop, so the current hour is not listed and
        // n tops out at 23.
        while(pos!=curHour && n<=24)
        {
        	// n counts every hour stepped, including hours with no URL, so houres_ago stays the
        	// real distance when some hours are missing.
        	n++;
        	
        	// Since pos holds one value per pass, at most one of the 24 blocks matches; an empty
        	// URL means no snapshot for that hour and adds nothing.
        	if( CameraActivity.camera.history_utc_0.length()>0  && pos == 0)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_0;
        		history.utc = 0;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_1.length()>0  && pos == 1)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_1;
        		history.utc = 1;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_2.length()>0  && pos == 2)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_2;
        		history.utc = 2;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_3.length()>0  && pos == 3)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_3;
        		history.utc = 3;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_4.length()>0  && pos == 4)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_4;
        		history.utc = 4;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_5.length()>0  && pos == 5)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_5;
        		history.utc = 5;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_6.length()>0  && pos == 6)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_6;
        		history.utc = 6;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_7.length()>0  && pos == 7)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_7;
        		history.utc = 7;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_8.length()>0  && pos == 8)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_8;
        		history.utc = 8;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_9.length()>0  && pos == 9)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_9;
        		history.utc = 9;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_10.length()>0 && pos ==10)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_10;
        		history.utc = 10;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_11.length()>0 && pos ==11)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_11;
        		history.utc = 11;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_12.length()>0 && pos ==12)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_12;
        		history.utc = 12;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_13.length()>0 && pos ==13)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_13;
        		history.utc = 13;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_14.length()>0 && pos ==14)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_14;
        		history.utc = 14;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_15.length()>0 && pos ==15)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_15;
        		history.utc = 15;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_16.length()>0 && pos ==16)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_16;
        		history.utc = 16;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_17.length()>0 && pos ==17)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_17;
        		history.utc = 17;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_18.length()>0 && pos ==18)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_18;
        		history.utc = 18;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_19.length()>0 && pos ==19)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_19;
        		history.utc = 19;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_20.length()>0 && pos ==20)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_20;
        		history.utc = 20;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_21.length()>0 && pos ==21)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_21;
        		history.utc = 21;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_22.length()>0 && pos ==22)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_22;
        		history.utc = 22;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	if( CameraActivity.camera.history_utc_23.length()>0 && pos ==23)
        	{
        		History history = new History();
        		history.url = CameraActivity.camera.history_utc_23;
        		history.utc = 23;
        		history.houres_ago = n;
        		items.add( history );
        	}
        	
        	// Step to the previous hour, wrapping from 0 back to 23.
        	pos--;
        	
        	if( pos<0 ) pos=23;
        }
        
		//---------------------------------------
		
        for(int i=0; i<items.size(); i++)
		{
        	// The index i is passed as a string and parsed back in doInBackground to find this
        	// entry again.
        	History history = items.get(i);
    		// New entries start with the flag false and no drawable, so each one just built gets a
    		// task here.
    		if( ! history.isLoadingThumbnail && history.thumbnailDrawable == null )
    		{
    			history.isLoadingThumbnail = true;
        		ImageLoader task = new ImageLoader();
        		// On current platform versions AsyncTask.execute runs tasks one at a time on a
        		// shared background thread, so images arrive roughly in list order.
        		task.execute( history.url, ""+i );	
    		}
		}

        // The grid now shows every entry, each with a placeholder until its download completes.
        gridAdapter.notifyDataSetChanged();
        
		// Downloads are still running; this marks only the end of list building.
		progressBar.setVisibility(View.GONE);		
	}

	//---------------------------------------
	//---------------------------------------
	
	public class History
	{
		/**
		 * Snapshot image address for this hour.
		 */
		public String url             = null;
		/**
		 * The UTC hour, 0..23, whose URL this entry came from.
		 */
		public int    utc             = 0;
		/**
		 * How many hours before the current UTC hour, 1..23, as counted by n in onCreate.
		 */
		public int    houres_ago      = 0;
		/**
		 * Set when onCreate starts a download, cleared in onPostExecute whether or not a drawable
		 * arrived.
		 */
		public boolean isLoadingThumbnail = false;
		/**
		 * Null until the download finishes, and stays null if it fails.
		 */
		public Drawable thumbnailDrawable = null;
	}

	//---------------------------------------
	//---------------------------------------
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Window win = getWindow();       
		// Keeps the screen on and hides the status bar while this activity is shown.
		win.addFlags       (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		//---------------------------------------
		
		if (adView == null)
		{
			adView = ((AdView)this.findViewById(R.id.adView));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// Both callbacks are empty, so ad load success or failure changes nothing on this
			// screen.
			adView.setAdListener(new AdListener() {
		        @Override
		        public void onAdLoaded() {
		        }

		        @Override
		        public void onAdFailedToLoad(int errorcode) {
		        }

		    });
		}
		
		//---------------------------------------
		
        gridAdapter.notifyDataSetChanged();
	}
	
	//---------------------------------------
	//---------------------------------------
	
	@Override
	public void onBackPressed() 
	{
		// The transition is set after super.onBackPressed so the reverse slide plays as this
		// activity closes.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}
	
	//---------------------------------------
	//---------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Nothing is inflated; returning true still lets the action bar deliver the up arrow to
		// onOptionsItemSelected.
		return true;
	}

	//---------------------------------------
	//---------------------------------------
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// Sets the reverse slide, calls onBackPressed (which sets it again and closes the
				// screen), then finish.
				overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
				this.onBackPressed();
				this.finish();
				result = true;
				break;
			default:
				// Any other item goes to the platform's default handling.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	//---------------------------------------
	//---------------------------------------
	
	@Override
	public void onPause()
	{
		super.onPause();
		// adView is null until onStart has run once, hence the checks here and in onResume and
		// onDestroy.
		if (adView != null)
			adView.pause();
	}	
	
	//---------------------------------------
	//---------------------------------------
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the ad along with the activity, pairing with the pause in onPause.
		if (adView != null)
			adView.resume();
	}	
	
	//---------------------------------------
	//---------------------------------------
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the ad view when the activity is destroyed.
		if (adView != null)
			adView.destroy();
	}	
	
	//---------------------------------------
	//---------------------------------------
	
}
