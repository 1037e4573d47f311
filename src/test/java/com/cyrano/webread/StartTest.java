/*
 * Covers WelcomeActivity's start sequence with the stub server. A first launch goes to the init
 * page and then to main. A newer version in the cached version answer raises an update dialog that
 * either opens the APK URL or finishes the welcome screen. With no network the app goes straight
 * to main with a toast, and backing out of the welcome screen starts nothing. The before/after
 * hook clears Constants.UPDATE_FLAGE, so one test's forced update does not carry over into the
 * next.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, version check, forced update, first and later launches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The cache key of the version request; writing an answer under it lets a test choose the
	 * versions the start sees.
	 */
	private static final String VERSION_KEY = "http://203.0.113.10/service/service?act=get.version";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void startWithNoUpdatePending() {
		Service.start();
		Constants.UPDATE_FLAGE = false;
	}

	@Test
	public void firstLaunchShowsTheStartPageThenMain() {
		// This is checked before any activity is built, so the Flurry stub's log shows that the
		// session opens with the application.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("session started")));
		Activity welcome = launch();
		Intent next = next();
		assertEquals(InitPageActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		assertFalse(Constants.UPDATE_FLAGE);
		Activity init = Robolectric.buildActivity(InitPageActivity.class, next).setup().get();
		init.findViewById(R.id.initloading).performClick();
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(init.isFinishing());
	}

	@Test
	public void aNewerVersionForcesTheUpdate() {
		CacheService cache = CacheService.getInstance(app);
		// A cached answer that names 1.1 makes the start see a newer version, which sets
		// UPDATE_FLAGE and shows the dialog.
		cache.cache(VERSION_KEY, "{\"result\":[\"1.1\",\"0.9\"]}");
		Activity welcome = launch();
		Service.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(Constants.UPDATE_FLAGE);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(Constants.APKURL), view.getData());
		assertTrue(welcome.isFinishing());

		// the kept answer is refreshed in the background: put the newer one back
		Service.waitFor(() -> !cache.qryCache(VERSION_KEY).contains("1.1"));
		// The cached answer is rewritten only after the background refresh has replaced it;
		// written earlier, it would be overwritten.
		cache.cache(VERSION_KEY, "{\"result\":[\"1.1\"]}");
		Constants.UPDATE_FLAGE = false;
		welcome = launch();
		Service.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Declining the update finishes the welcome screen and starts no activity, as the null
		// next intent shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Service.waitFor(welcome::isFinishing);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedCheckAndLaterLaunchesGoToMain() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		launch();
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("网络不可用,请检查网络连接！", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setDefaultNetworkActive(true);
		// 0.9 alone is not newer, so no update is flagged; the earlier offline launch skipped the
		// init page, so it appears on this launch and the launch after goes to main.
		CacheService.getInstance(app).cache(VERSION_KEY, "{\"result\":[\"0.9\"]}");
		launch();
		assertEquals(InitPageActivity.class.getName(), next().getComponent().getClassName());
		assertFalse(Constants.UPDATE_FLAGE);
		launch();
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void leavingTheStartPageOpensNothingLater() {
		Activity welcome = launch();
		welcome.onBackPressed();
		// Each settle waits until the AsyncTasks queued so far have run, so the delayed start and
		// the version check both get their chance to open a screen.
		Service.settle(); // the two-second wait
		Service.settle(); // the version check
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must name WelcomeActivity, so every test starts from the same
		// screen.
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	private Intent next() {
		Service.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return Service.next();
	}
}
