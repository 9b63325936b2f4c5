/*
 * Shows a grid of cameras fetched page by page from a remote JSON API, with the query built from
 * filter values held in static fields of SelectActivity. onResume calls tryLoad, which starts
 * loadItems only when the filters changed; onScroll calls loadItems for the next page when the
 * last cell becomes visible. loadItems downloads on a worker thread, passes the body to
 * AES.decryptString, and posts the string to handler on the main thread. handler appends parsed
 * cameras to the static items list, refreshes the grid, clears isLoading and calls tryLoad again.
 * Thumbnails are fetched one per message through thumbnailHandler and ImageLoader, and drawer
 * choices reach onSectionAttached through PlaceholderFragment.onAttach.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class MainActivity extends Activity
           implements AbsListView.OnScrollListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Static, so the list outlives any one activity instance; a load from position 0 clears it and
     * later pages append to it.
     */
    public static List<Camera> items = new ArrayList<Camera>();    
    private NavigationDrawerFragment mNavigationDrawerFragment;
    GridView gridView;
    GridAdapter gridAdapter;
    AdView adView;
    ProgressBar progressBar;
    /**
     * Page size; the next page starts at items.size(), so after two pages the request uses
     * pos=40&len=20.
     */
    int page_length = 20;
    String lastScroll = "";
    /**
     * Set in loadItems and cleared by handler after it applies a non-null result.
     */
    boolean isLoading = false;
    public static String device_uid = null;
    public static String packageName = null;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        
        // Read once per process; it is sent as device_uid only when the isLike filter is on.
        if (device_uid == null) device_uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        mNavigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));
        
        progressBar = (ProgressBar) findViewById(R.id.progressBarPreloader);
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnScrollListener(this);
        
        // The adapter is given the same list object, so notifyDataSetChanged after items.add shows
        // the new cameras.
        gridAdapter = new GridAdapter(this, items);
        gridView.setAdapter(gridAdapter);
       
        if (packageName==null) packageName = getApplicationContext().getPackageName();
        SharedPreferences settings = getApplicationContext().getSharedPreferences(packageName, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key is absent only on first launch, so the home-screen shortcut is added once; the
        // flag is committed after the shortcut call.
        if (!settings.contains("ShortcatInstalled")) {
        	editor.putBoolean("ShortcatInstalled", true); 		
        	SettingsActivity.addShortcut(getApplicationContext());
        	editor.commit();          	
        }
        
        AppRate.appLaunched(this);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title_section_exit);
        alert.setMessage(R.string.message_exit);
        alert.setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	MainActivity.this.finish();
            	// After finish the process is killed, which also discards the static items list,
            	// device id and filter state.
            	android.os.Process.killProcess(android.os.Process.myPid());
            	System.exit(1);
            }
        });
        alert.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Re-applies the keep-screen-on and fullscreen flags that onStart sets, after the
                // dialog is dismissed.
                Window win = MainActivity.this.getWindow();
                win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        alert.show();
    }
    
    @Override
    public void onPause() {
       super.onPause();
       if (adView!=null) adView.pause();
     }
    
    @Override
    public void onResume() {
       super.onResume();
       if (adView!=null) adView.resume();
       // Returning from SelectActivity lands here, so filter changes made there trigger a reload
       // through tryLoad.
       tryLoad(); 
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
       if (adView!=null) adView.destroy();
    }
    
    @Override
    public void onStart() {
      super.onStart();

      Window win = this.getWindow();
      win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
         
      // The ad view is looked up and its ad requested once per activity instance; later onStart
      // calls skip this.
      if (adView==null) {
       adView = (AdView)findViewById(R.id.adView);
       adView.loadAd(new AdRequest.Builder()
          .build()
       );
       adView.setAdListener(new AdListener() {
          public void onAdLoaded() {
          } 
          public void onAdFailedToLoad(int errorcode){
          }
       });
      }
    }
    
    /*
     * ON SCROLL + AUTO LOAD
     */
    
    @Override
    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    {
    	// The grid can call onScroll repeatedly with unchanged values, such as "0|12|20"; a
    	// repeated key returns early so one position triggers at most one load.
    	String curScroll = firstVisibleItem+"|"+visibleItemCount+"|"+totalItemCount;
    	if (lastScroll.equals(curScroll)) return;
    	lastScroll = curScroll;
  	
        // Loads the next page when the last cell is visible: first 8, visible 12, total 20 gives
        // 20 == 20, so loadItems(20, 20) runs. The totalItemCount check stops an empty grid (0 + 0
        // == 0) from loading.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
        	loadItems(items.size(), page_length);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    /*
     * ONLY AFTER CHANGING THE QUERY
     */
    
	private void tryLoad() 
	{
		// This key holds every filter that shapes the query. A reload from position 0 happens only
		// when one of them changed since the last request, so onResume after returning from
		// SelectActivity refetches only if the user altered something. While a page is loading the
		// change waits: handler calls tryLoad again when that page is in.
		String cur_select = SelectActivity.search+"|"+SelectActivity.country_id+"|"+SelectActivity.category_id+"|"+SelectActivity.isLike+"|"+SelectActivity.isRandom+"|"+SelectActivity.isPTZ;
		if (!isLoading && !SelectActivity.old_select.equals(cur_select))
		{
			// old_select is stored before the request starts, so a repeated call with the same
			// filters does nothing.
			SelectActivity.old_select = cur_select;
			loadItems(0, page_length);
		}
	}
	
    /*
     * LOAD CAMERA ITEMS
     */
	
	private void loadItems(int pos, int len) 
	{		
		// Only one request runs at a time. Scroll callbacks that arrive while a page is loading
		// are dropped, not queued.
		if (isLoading) return; isLoading = true; 
		
		// The grid stays disabled and the spinner visible until handler restores both.
		gridView.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		
		// Position 0 means a new query, so the old results are dropped before the fetch and the
		// new page replaces them.
		if (pos==0) items.clear();
		String url = "https://api.camfeed.example/cameras/cameras.php?&pos="+pos+"&len="+len;
		try {
			// URLEncoder turns spaces into '+', so each encoded value swaps them for %20;
			// "mjpeg,mpeg" becomes "mjpeg%2Cmpeg".
			url += "&protocol="+URLEncoder.encode("mjpeg,mpeg", "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e1) {
			Log.e(this.getClass().getName(), "loadCams UnsupportedEncodingException ", e1);
		}	
		// The search parameter is sent only for a non-empty search string.
		if (SelectActivity.search.length()>0)
			try {
				url += "&search="+URLEncoder.encode(SelectActivity.search, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getName(), "loadVideos UnsupportedEncodingException "+e);
		}
		// random and ptz are sent as bare parameters with no value.
		if (SelectActivity.isRandom)
			url += "&random";
		if (SelectActivity.isPTZ)
			url += "&ptz";
		if (SelectActivity.isLike) {
			try {
				url += "&device_uid="+URLEncoder.encode(device_uid, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				Log.e(this.getClass().getName(), "loadCams UnsupportedEncodingException "+e);
			}
		}
		// An id of 0 is what case 1 of onSectionAttached sets for "all", and is left out of the
		// query.
		if (SelectActivity.category_id>0)
		   url += "&category_id="+SelectActivity.category_id;	
		if (SelectActivity.country_id>0)
		   url += "&country_id="+SelectActivity.country_id;		
		try {
			// Adds the language code of the current locale, encoded the same way.
			url += "&locale="+URLEncoder.encode(getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e2) {
			Log.e(this.getClass().getName(), "loadVideos UnsupportedEncodingException "+e2);
		}
		// A final copy is needed for the anonymous Runnable to read the URL.
		final String sUrl = url;
	
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {		
					// Builds a TLS context, wraps it in CustomSSLSocketFactory and registers that
					// for https on port 443; the second client shares the same connection manager,
					// so its requests use this factory.
					SSLContext ctx = SSLContext.getInstance("TLS");
					// default system trust managers
					ctx.init(null, null, new SecureRandom());

					HttpClient client = new DefaultHttpClient();
					SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
					ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					ClientConnectionManager ccm = client.getConnectionManager();
					SchemeRegistry sr = ccm.getSchemeRegistry();
					sr.register(new Scheme("https", ssf, 443));
					DefaultHttpClient httpclient = new DefaultHttpClient(ccm, client.getParams());				
					
					HttpGet httpGet = new HttpGet(sUrl);
					// Both no-cache headers ask for a fresh response rather than a cached one.
					httpGet.setHeader(new BasicHeader("Pragma", "no-cache"));
				    httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));
				    HttpResponse response = httpclient.execute(httpGet);
				    
					HttpEntity entity = response.getEntity();
					InputStream contentStream = entity.getContent();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Reads the whole body into memory in 1000-byte chunks until read returns -1.
					byte[] buffer = new byte[1000];
					int n = 0;
					while (-1 != (n = contentStream.read(buffer))) {
						output.write(buffer, 0, n);
					}
					// Connections are released only after the body has been read in full.
					ccm.shutdown();
					// Views must be touched on the main thread, so the decrypted string goes to
					// handler as a Message instead of being used here.
					String result = AES.decryptString(output.toByteArray());
					Message returnMsg = Message.obtain();
					returnMsg.obj = result;
					returnMsg.setTarget(handler);
					returnMsg.sendToTarget();
				} catch (final Exception e1) {
					// Any exception in the fetch shows a dialog on the main thread whose button
					// ends the process.
					MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
					   AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					   alert.setTitle(R.string.connection_title);
					   alert.setMessage(R.string.connection_message);
					   alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int whichButton) {
					                    	MainActivity.this.finish();
					                    	android.os.Process.killProcess(android.os.Process.myPid());
					                    	System.exit(1);
					                    }
					    });
					    alert.show();
					}});				
				} 
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * views.
	 */
	final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String sResult = null;
            if (msg!=null && msg.obj!=null) sResult = (String)msg.obj;
            // A null or empty result shows a dialog that finishes the activity; an empty string
            // still goes on to the parsing below.
            if (sResult==null || sResult.length()==0) {
          	  AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
   			  alert.setTitle(R.string.connection_title);
   			  alert.setMessage(R.string.connection_message);
   			  alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	MainActivity.this.finish();
		                    }
   			  });
  			  alert.show();
            }
            if (sResult!=null) {
	            // Size before this page is appended; compared with the new size to see whether the
	            // page added rows.
	            int pos = items.size();
	     		try
        		{		   
        		   JSONObject res = new JSONObject(sResult);
        		   
        		   // Expects an object with an items array of id, country, city, likes and
        		   // thumbnail; a missing key or malformed JSON ends the loop, and cameras added
        		   // before the failure stay in the list.
        		   JSONArray cams = res.getJSONArray("items");
        		   for(int i=0; i<cams.length(); i++)
        		   {
        			   JSONObject item = cams.getJSONObject(i);
        			   Camera camera = new Camera();
        			   camera.id = item.getInt("id");
        			   camera.country = item.getString("country");
        			   camera.city = item.getString("city");
        			   camera.likes = item.getInt("likes");
        			   camera.thumbnail = item.getString("thumbnail");
        			   items.add(camera);
        		   }
        		} catch(Exception e) {
        		   Log.e(this.getClass().getName(), "loadCams UnsupportedEncodingException "+e);
        		}
      	
	     		gridAdapter.notifyDataSetChanged();	
	     		progressBar.setVisibility(View.GONE);
	     		gridView.setEnabled(true);   
	     		
	     		// Only when a page was appended to a non-empty list and added rows: pos 20 and
	     		// size 40 scroll 40 pixels over 40 ms to reveal new rows, pos 0 does not.
	     		if (pos>0 && pos<items.size())
	     		gridView.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	gridView.smoothScrollBy(40, 40);
		            }
		        }, 0);
	     		// Releases the guard first, then tryLoad picks up any filter change made while
	     		// this page was in flight.
	     		isLoading = false;
	     		tryLoad();
            }
        }
    };
      
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    	FragmentManager fragmentManager = getFragmentManager();
        // Each drawer choice attaches a new PlaceholderFragment; its onAttach calls
        // onSectionAttached with position + 1, which performs the action.
        fragmentManager.beginTransaction()
               .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
               .commit();
    }
     
    /**
     * number is the drawer position plus one, as passed to newInstance. Case 1 resets every filter
     * and clears old_select, so tryLoad reloads from position 0, at once or after the page in flight.
     */
    public void onSectionAttached(int number) {
    	Intent intent;
        switch (number) {
            case 1:
            	SelectActivity.search = "";
				SelectActivity.country_id = 0;
				SelectActivity.country_name = getResources().getString(R.string.title_all);
				SelectActivity.category_id = 0;
				SelectActivity.category_name = getResources().getString(R.string.title_all);
				SelectActivity.old_select = "";
            	SelectActivity.isRandom = false;
            	SelectActivity.isLike = false;
            	SelectActivity.isPTZ = false;
            	tryLoad();
                break;
            case 2:
            	intent = new Intent(this, SelectActivity.class);
                startActivity(intent);
                break;
            case 3:
            	intent = new Intent(this, MapActivity.class);
                startActivity(intent);
                break;
            case 4:
            	intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;           
            case 5:
            	// The Exit entry reuses the same confirmation dialog as the back key.
            	onBackPressed();
                break;
        }
    }
   
    /**
     * Carries only the section number and inflates a layout; its onAttach hands the number to
     * MainActivity.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The number goes into the arguments Bundle, which onAttach reads back with getArguments.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * msg.obj must be an Integer position inside items; the URL, position and camera id are passed
     * to ImageLoader as strings.
     */
    public final Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	int position = (Integer)msg.obj;
        	ImageLoader task = new ImageLoader();
        	task.execute(new String[] { items.get(position).thumbnail, ""+position, ""+items.get(position).id });
        }
    };
    
    private class ImageLoader extends AsyncTask<String, Void, ImageLoaderResult> {
        @Override
        protected ImageLoaderResult doInBackground(String... params) {
           ImageLoaderResult result = new ImageLoaderResult();
           try { 
               // If the download or parsing throws, the result keeps its defaults: a null drawable
               // and pos and id of 0.
               InputStream in = (InputStream)new URL(params[0]).getContent();
               result.drawable = Drawable.createFromStream(in, null);
               in.close();
               result.pos = Integer.parseInt(params[1]);
               result.id = Integer.parseInt(params[2]);
           } catch(Exception e) { 
        	   Log.e(this.getClass().getName(), "LoadImageFromWebOperations", e);
           }
           return result;
        }
       
        @Override
        protected void onPostExecute(ImageLoaderResult result) {
           // The list may have been cleared or reloaded during the download, so the thumbnail is
           // applied only if the position is in range and still holds the same id: a fetch for
           // position 5 with id 812 is dropped if position 5 now holds id 97.
           if (result.pos<items.size()) {
              Camera cam = items.get(result.pos);
              if (cam.id == result.id) {
            	  cam.thumbnailDrawable = result.drawable;
            	  cam.isLoadingThumbnail = false;
            	  gridAdapter.notifyDataSetChanged();
              }
            }
         }
    }
    
    /**
     * Carries the drawable with the position and id it was requested for, from doInBackground to
     * onPostExecute.
     */
    public class ImageLoaderResult {
    	public Drawable drawable = null;
    	public int pos = 0;
    	public int id = 0;
    }

	@Override
	public void onLowMemory() {
        // Drops every thumbnail and resets the loading flag, returning each camera to its
        // not-yet-loaded state to free memory.
        for (int i=0; i<items.size(); i++) {
        	Camera cam = items.get(i);	        	
    		if (cam.isLoadingThumbnail || cam.thumbnailDrawable!=null) {
    			cam.isLoadingThumbnail = false;
    			cam.thumbnailDrawable = null;					
    		}
		}
		super.onLowMemory();
    }
}
