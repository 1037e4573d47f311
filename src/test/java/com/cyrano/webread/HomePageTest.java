/*
 * Robolectric tests of the home screen: the 最新推荐 list and carousel shown on open, the 免费体验 list
 * behind free_text, and a tap that opens a cover and is recorded on the service. They also cover
 * the carousel timer, pausing cover loads during a fling and per-user download marks. openHome
 * starts on page "0" and waits for six adapter entries. ask runs one NetService call and waits for
 * its JSON through the shared reply field, so a test can read service state back after a UI
 * action.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;
import com.cyrano.webread.view.ViewFlow;

import greendroid.widget.AsyncImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Home page carousel, 最新推荐 and 免费体验 lists, a tap opens the cover. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the callbacks passed to ask; ask resets it to null first, so the wait only ends
	 * on the new answer.
	 */
	private JSONObject reply;

	private MainActivity openHome() {
		Constants.FRONTCURRENTPAGE = "0";
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ListView list = main.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter().getCount() == 6);
		return main;
	}

	private JSONObject ask(Consumer<NetService> call) {
		reply = null;
		call.accept(new NetService(app));
		Service.waitFor(() -> reply != null);
		return reply;
	}

	@Test
	public void freeListTapCountsLogsAndOpensCover() throws Exception {
		Service.start();
		String user = Service.loginAs("hpt_reader");
		MainActivity main = openHome();
		ListView list = main.findViewById(R.id.listview);
		// Position 1 is the first issue row; 分享 must show a whole number of shares.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("城市生活", text(first, R.id.title));
		assertEquals("2012年第3期", text(first, R.id.date));
		assertTrue(text(first, R.id.share).matches("分享：\\d+次"));
		ViewFlow flow = main.findViewById(R.id.viewflow);
		// The carousel holds a single child page at a time.
		assertEquals(1, flow.getChildCount());

		main.findViewById(R.id.free_text).performClick();
		Service.waitFor(() -> list.getAdapter().getCount() == 4);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("科技前沿", text(row, R.id.title));
		// Every non-digit is stripped from the click label, e.g. a label showing 12 clicks gives
		// 12, for comparison with the service count later.
		int clicks = Integer.parseInt(text(row, R.id.click).replaceAll("\\D", ""));
		list.performItemClick(row, 2, 0);

		Intent cover = shadowOf(app).getNextStartedActivity();
		assertEquals(BookCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals("2101", cover.getStringExtra("magazineid"));
		assertEquals("21", cover.getStringExtra("catalogid"));
		assertEquals("2", cover.getStringExtra("catid"));
		// sourcenum carries the issue's date text as shown in the row.
		assertEquals("2012年第3期", cover.getStringExtra("sourcenum"));
		// The tap is logged as a read for this user: the first entry of the user's read list is
		// 2101.
		JSONObject reads = ask(n -> n.getReadedArticle(user, (t, j, a) -> reply = j));
		assertEquals("2101", reads.getJSONArray("result").getJSONObject(0).getString("item_id"));
		JSONObject channel = ask(n -> n.getMagazineByCategoryId("2", (t, j, a) -> reply = j));
		// The tap also raised 2101's click count on the service by one; 2101 is the first entry of
		// category 2's list.
		assertEquals(clicks + 1, channel.getJSONArray("result").getJSONObject(0).getInt("click_count"));
	}

	@Test
	public void carouselAdvancesOnItsTimerAndMovesTheIndicator() {
		Service.start();
		MainActivity main = openHome();
		ViewFlow flow = main.findViewById(R.id.viewflow);
		View indicator = main.findViewById(R.id.viewflowindic);
		Service.waitFor(() -> flow.getChildCount() == 1);
		// The carousel starts at position 2000 over two ads, and the indicator wraps over them:
		// 2000 shows 0, 2001 shows 1, and the next step shows 0 again.
		assertEquals(2000, (int) ReflectionHelpers.getField(flow, "position"));
		assertEquals(0, (int) ReflectionHelpers.getField(indicator, "current"));
		assertEquals(2, (int) ReflectionHelpers.getField(indicator, "count"));
		// Nine seconds of main-looper time move the carousel by exactly one position.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(2001, (int) ReflectionHelpers.getField(flow, "position"));
		assertEquals(1, (int) ReflectionHelpers.getField(indicator, "current"));
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(0, (int) ReflectionHelpers.getField(indicator, "current"));
	}

	@Test
	public void flingPausesCoverLoadingAndIdleResumesIt() {
		Service.start();
		ListView list = openHome().findViewById(R.id.listview);
		// Running the main looper briefly lets the list lay out its children so that getChildAt
		// returns rows.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(list.getChildCount() > 1);
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			// reportScrollStateChange is AbsListView's private hook, so calling it by reflection
			// delivers the state to the list's scroll listener as a real fling would.
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
					ReflectionHelpers.ClassParameter.from(int.class, state));
			// Child 0 is skipped; only the rows after it are checked.
			for (int i = 1; i < list.getChildCount(); i++) {
				AsyncImageView cover = list.getChildAt(i).findViewById(R.id.cover);
				// Each row's AsyncImageView paused flag follows the state: true while flinging,
				// false once idle again.
				assertEquals(state == AbsListView.OnScrollListener.SCROLL_STATE_FLING, ReflectionHelpers.getField(cover, "paused"));
			}
		}
	}

	@Test
	public void downloadedIssueIsMarkedForItsUserOnly() {
		Service.start();
		String user = Service.loginAs("hpt_downloader");
		CacheService.getInstance(app).refreshDownloadFlag("1103", user);
		// The second flag is set for a different id, user + "0", so it must not mark row 2 for
		// this user.
		CacheService.getInstance(app).refreshDownloadFlag("1202", user + "0");
		ListView list = openHome().findViewById(R.id.listview);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.downloadInfo).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.downloadInfo).getVisibility());
	}
}
