/*
 * Robolectric test of the settings screen opened from drawer position 3: it waits for the two
 * listed apps and their icons, then checks the first row's name, that clicking its table opens the
 * app's market page, and that the shortcut button sends one INSTALL_SHORTCUT broadcast.
 */
package com.norsano.webcams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends AppHost {

	@Test
	public void settingsListsTheAppsOpensTheirStoreLinkAndSendsTheShortcut() throws InterruptedException {
		MainActivity main = MainActivityTest.launch();
		((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(null, 3, 3);
		idle();
		SettingsActivity settings = next(main, SettingsActivity.class);
		// Each app's table holds a row whose first child is the icon and second the name.
		waitFor(() -> settings.apps.size() == 2 && settings.apps.stream().allMatch(a -> icon(a).getDrawable() != null));
		MoreApp first = settings.apps.get(0);
		assertEquals("Weather Views", ((TextView) ((TableRow) first.tableLayout.getChildAt(0)).getChildAt(1)).getText().toString());
		first.tableLayout.performClick();
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.weatherviews", store.getDataString());
		// Counting the broadcasts before the click puts the new one at index sent.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		settings.findViewById(R.id.shortcutButton).performClick();
		assertEquals(sent + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(sent).getAction());
	}

	static ImageView icon(MoreApp app) {
		return (ImageView) ((TableRow) app.tableLayout.getChildAt(0)).getChildAt(0);
	}
}
