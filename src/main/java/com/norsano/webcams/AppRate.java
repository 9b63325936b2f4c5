/*
 * Shows a rating dialog driven by a launch counter kept in the private "apprate" preferences. Each
 * appLaunched call adds one to launch_count and commits it before deciding, so the count is kept
 * even when no dialog follows. The dialog's buttons either set dontshowagain, after which every
 * call returns at once without counting, or zero the counter.
 */
package com.norsano.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, from the fifth on, asks to rate the app: rate opens the store page,
 * later asks again after as many launches, never stops asking.
 */
public class AppRate {
	static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void appLaunched(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("apprate", Activity.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) return;
		int launches = prefs.getInt("launch_count", 0) + 1;
		prefs.edit().putInt("launch_count", launches).commit();
		// With the limit at 5, the fifth call is the first to prompt; closing the dialog without
		// pressing a button changes nothing, so the sixth call prompts again.
		if (launches < LAUNCHES_UNTIL_PROMPT) return;

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.rate_title);
		alert.setMessage(R.string.rate_message);
		alert.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			}
		});
		alert.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				prefs.edit().putInt("launch_count", 0).commit();
			}
		});
		alert.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
			}
		});
		alert.show();
	}
}
