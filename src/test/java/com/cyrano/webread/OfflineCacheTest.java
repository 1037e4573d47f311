/*
 * Robolectric tests of how the home list uses kept answers. A kept answer for the recommend
 * request is shown first and is then replaced in the cache by the service's answer. A service
 * error, a failed connection and an offline network each give their own toast, and the last two
 * leave the list with a single entry. TOPICS is the cache key of that request, its URL followed by
 * its JSON.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Kept answers served then refreshed, offline and error toasts. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	private static final String TOPICS = "http://api.magapp.example/service/service?act=get.index.magazine.info{\"user_id\":\"0\",\"num\":\"10\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	private final CacheService cache = CacheService.getInstance(app);

	private ListView openHome() {
		Constants.FRONTCURRENTPAGE = "0";
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get()
				.findViewById(R.id.listview);
	}

	@Test
	public void keptAnswerIsShownFirstThenRefreshedFromTheService() {
		Service.start();
		// A kept answer with one issue under an older name and issue number than the service
		// returns.
		cache.cache(TOPICS, "{\"result\":[{\"magitemid\":\"1101\",\"catalogid\":\"11\",\"catid\":\"1\","
				+ "\"magazinename\":\"旧的城市生活\",\"sourcenum\":\"2012年第1期\",\"image\":\"images/cover_red.png\"}]}");
		ListView list = openHome();
		Service.waitFor(() -> list.getAdapter().getCount() > 1);
		// Two entries: the one kept issue plus the single entry the list also shows when a load
		// fails below.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("旧的城市生活", title(list, 1));

		// Once the service answer has replaced the kept one, tapping recommend reloads the list
		// from it: six entries and the current title.
		Service.waitFor(() -> cache.qryCache(TOPICS).contains("科技前沿"));
		((View) list.getParent()).findViewById(R.id.recommend_text).performClick();
		Service.waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("城市生活", title(list, 1));
	}

	@Test
	public void serviceErrorFailedConnectionAndOfflineEachGiveAToast() {
		Service.start();
		Object[] reply = { "none" };
		// Subject 999 is unknown to the service: the callback gets null and the service's message
		// appears as a toast.
		new NetService(app).getMagazineSubject(999, (t, json, a) -> reply[0] = json);
		// A reference comparison against the initial literal, which acts as a marker that no
		// callback has run yet.
		Service.waitFor(() -> reply[0] != "none");
		assertNull(reply[0]);
		assertEquals("期刊不存在", ShadowToast.getTextOfLatestToast());

		// The failed connection gives a toast, and nothing is kept for TOPICS.
		System.setProperty("http.proxyPort", "9");
		try {
			ListView list = openHome();
			Service.waitFor(() -> "网络连接失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, list.getAdapter().getCount());
			assertNull(cache.qryCache(TOPICS));
		} finally {
			Service.start();
		}

		// Offline, a different toast appears and the list again holds one entry.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		ListView list = openHome();
		Service.waitFor(() -> "网络不可用,请检查网络连接！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
	}
}
