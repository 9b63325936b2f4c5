// The start: this machine has no Android device, so Robolectric hosts the app. It brings up the
// server stand-in, gives the device an ANDROID_ID as a phone has, launches the manifest's launcher
// activity and prints what the grid shows once the first page and its thumbnails are in. Run it
// with the README's start command.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee01234");
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		int gridId = activity.getResources().getIdentifier("gridView", "id", context.getPackageName());
		GridView grid = (GridView) activity.findViewById(gridId);
		View[] cells = new View[0];
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			cells = new View[grid.getAdapter().getCount()];
			boolean done = cells.length > 0;
			for (int i = 0; i < cells.length; i++) {
				cells[i] = grid.getAdapter().getView(i, null, grid);
				done &= texts(cells[i], new StringBuilder()).indexOf("[thumbnail]") >= 0;
			}
			if (done) break;
		}
		System.out.println(launcher.getSimpleName() + " shows " + cells.length + " cameras:");
		for (int i = 0; i < cells.length; i++)
			System.out.println("  cell " + (i + 1) + ":" + texts(cells[i], new StringBuilder()));
	}

	/** The cell's texts in order, and whether its thumbnail has replaced the preview (its progress bar gone). */
	static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof ProgressBar) out.append(view.getVisibility() == View.GONE ? " [thumbnail]" : " [loading]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
