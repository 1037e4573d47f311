/*
 * Launches the app from its launcher intent against the stub server and follows each started
 * activity until MainActivity is reached, tapping the init page's loading view when that page
 * appears. It then prints the title, date, and share, favourite and click counts of each home-list
 * row.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches the app as Android would, with stubs/server as the service, follows
 * the screens it opens and prints what the main screen's home page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Service.start();
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (!(screen instanceof MainActivity)) {
			if (screen instanceof InitPageActivity) {
				screen.findViewById(R.id.initloading).performClick(); // the user's tap
			}
			// waitFor runs the main looper, so screens that move on only after a delay or a reply
			// still start their next activity here.
			Service.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			screen = open(shadowOf(app).getNextStartedActivity());
		}
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// The loop starts after the list's header views, so more than one row is awaited before
		// printing.
		Service.waitFor(() -> list.getAdapter().getCount() > 1);
		ListAdapter rows = list.getAdapter();
		System.out.println("WebRead home page, 最新推荐:");
		for (int i = list.getHeaderViewsCount(); i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("  " + text(row, R.id.title) + "  " + text(row, R.id.date) + "  "
					+ text(row, R.id.share) + " " + text(row, R.id.favorite) + " " + text(row, R.id.click));
		}
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		System.out.println("-> " + intent.getComponent().getShortClassName());
		// The class named in the started intent is loaded by reflection, so whichever activity the
		// app starts can be built.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
