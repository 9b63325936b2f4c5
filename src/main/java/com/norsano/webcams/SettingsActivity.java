/*
 * Shows the settings screen: a button that asks the launcher for a home-screen shortcut, and a
 * list of other apps fetched from the server. loadApps makes the request on its own thread,
 * decrypts the reply with AES.decryptString, parses its items into MoreApp objects, posts addApp
 * for each one to the UI thread, then downloads each icon and posts it into the row addApp built.
 * addApp stores that row's TableLayout in the MoreApp, which is how the icon step later finds its
 * ImageView.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

//---------------------------------------

public class SettingsActivity extends Activity 
{
	LinearLayout appsLinearLayout;
	List<MoreApp> apps = new ArrayList<MoreApp>();

	//---------------------------------------

	/**
	 * Asks the launcher for a home-screen shortcut that starts MainActivity.
	 */
	public static void addShortcut(Context context)
	{
		Intent shortcutIntent = new Intent(context, MainActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		// The broadcast only asks; whether a shortcut appears depends on the launcher that
		// receives it, and no result comes back to this method.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		context.sendBroadcast(intent);
	}

	//---------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.title_section4);

		appsLinearLayout = (LinearLayout) findViewById(R.id.appsLinearLayout);
		findViewById(R.id.shortcutButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				addShortcut(getApplicationContext());
			}
		});

		// Called after appsLinearLayout is found, so the rows posted from the worker thread have a
		// parent to join.
		loadApps();
	}

	//---------------------------------------

	/**
	 * Fetches the other apps on a plain thread, shows them on the UI thread, then loads their icons.
	 */
	void loadApps()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					// URLEncoder turns spaces into '+', which the replace changes to %20; a plain
					// language code such as "en" passes through unchanged.
					String url = "https://api.camfeed.example/apps/apps.php?os=android&locale="+URLEncoder.encode(getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20");

					SSLContext ctx = SSLContext.getInstance("TLS");
					// Null key and trust managers make the context use the default ones, so server
					// certificates are checked against the system store.
					ctx.init(null, null, new SecureRandom());
					HttpClient client = new DefaultHttpClient();
					SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
					ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					ClientConnectionManager ccm = client.getConnectionManager();
					SchemeRegistry sr = ccm.getSchemeRegistry();
					// The factory is registered for https on port 443 in the first client's
					// connection manager, and the second client reuses that manager and its
					// params, so its requests go through this factory.
					sr.register(new Scheme("https", ssf, 443));
					DefaultHttpClient httpclient = new DefaultHttpClient(ccm, client.getParams());

					HttpResponse response = httpclient.execute(new HttpGet(url));
					InputStream contentStream = response.getEntity().getContent();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// The whole body is read into memory in chunks of up to 1000 bytes until read
					// returns -1; the connections are shut down only after that.
					byte[] buffer = new byte[1000];
					int n = 0;
					while (-1 != (n = contentStream.read(buffer)))
					{
						output.write(buffer, 0, n);
					}
					ccm.shutdown();

					// Decryption or parsing throws if the bytes are not a valid reply, which ends
					// the whole load in the outer catch with no rows added.
					JSONArray items = new JSONObject(AES.decryptString(output.toByteArray())).getJSONArray("items");
					final List<MoreApp> list = new ArrayList<MoreApp>();
					for (int i=0; i<items.length(); i++)
					{
						JSONObject item = items.getJSONObject(i);
						MoreApp app = new MoreApp();
						app.os = value(item, "os");
						app.id = item.optInt("id");
						app.name = value(item, "name");
						app.icon = value(item, "icon");
						app.install_google_play = value(item, "install_google_play");
						app.install_apple_appstore = value(item, "install_apple_appstore");
						app.install_amazon_appstore = value(item, "install_amazon_appstore");
						app.install_windows_store = value(item, "install_windows_store");
						app.install_direct = value(item, "install_direct");
						list.add(app);
					}

					runOnUiThread(new Runnable()
					{
						public void run() 
						{
							for (MoreApp app : list) addApp(app);
						}
					});

					// icons one by one, each set on the UI thread (posted after the rows above)
					for (final MoreApp app : list)
					{
						try
						{
							// Each icon is fetched by URL on this worker thread. Its ImageView is
							// child 0 of row 0 of the app's TableLayout, which relies on addApp
							// adding the icon first. Runnables passed to runOnUiThread from this
							// thread queue in order, so the runnable that adds the rows has
							// already run.
							final Drawable drawable = Drawable.createFromStream((InputStream)new URL(app.icon).getContent(), null);
							runOnUiThread(new Runnable()
							{
								public void run() 
								{
									((ImageView)((TableRow)app.tableLayout.getChildAt(0)).getChildAt(0)).setImageDrawable(drawable);
								}
							});
						}
						catch (Exception e)
						{
							// A failed icon is logged and the loop moves on to the next app,
							// leaving that row without an image.
							Log.e(SettingsActivity.this.getClass().getName(), "icon "+app.icon, e);
						}
					}
				}
				catch (Exception e)
				{
					Log.e(SettingsActivity.this.getClass().getName(), "loadApps", e);
				}
			}
		}).start();
	}

	/**
	 * A string field, "" when missing or null.
	 */
	static String value(JSONObject item, String name)
	{
		// An absent key and a JSON null both yield ""; any other value comes back as optString's
		// text.
		return item.isNull(name) ? "" : item.optString(name);
	}

	//---------------------------------------

	/**
	 * One TableLayout per app: a row with its icon and name; a tap opens its Google Play link.
	 */
	void addApp(final MoreApp app)
	{
		// This is 48 dp in pixels, truncated: with density 2.0 the icon is 96 px square, and the
		// name's left padding and the row's top padding are 24 px.
		int size = (int)(48 * getResources().getDisplayMetrics().density);
		ImageView icon = new ImageView(this);
		TextView name = new TextView(this);
		name.setText(app.name);
		name.setGravity(Gravity.CENTER_VERTICAL);
		name.setPadding(size/4, 0, 0, 0);
		TableRow row = new TableRow(this);
		row.addView(icon, new TableRow.LayoutParams(size, size));
		row.addView(name, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, size));

		app.tableLayout = new TableLayout(this);
		app.tableLayout.setPadding(0, size/4, 0, 0);
		app.tableLayout.addView(row);
		app.tableLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// An empty or unhandled link makes startActivity throw, which is logged
					// instead of ending the screen.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.install_google_play)));
				}
				catch (Exception e)
				{
					Log.e(SettingsActivity.this.getClass().getName(), "no store for "+app.install_google_play, e);
				}
			}
		});
		apps.add(app);
		appsLinearLayout.addView(app.tableLayout);
	}

	//---------------------------------------

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// the Up arrow goes back like Back
		if (item.getItemId()==android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
