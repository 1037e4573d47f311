/*
 * Robolectric tests of downloading an issue for offline reading, started from the issue's cover
 * page or from a row's download button in the free list. Each test opens a screen through freeList
 * or cover, taps download, waits on the UI and then checks CacheService. Readable articles must be
 * kept under key(itemid) with their images pointing at local files, and locked or failed articles
 * must not be kept. hasDownloaded must report the issue only when every article made it.
 * assertLocalImages is also the check for a rewritten article detail in the last test. Offline
 * cases switch the shadow ConnectivityManager's default network off only after the cover has
 * loaded.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Download a magazine for offline reading. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Request URL of the article-detail call; CacheService keys a kept answer by this URL followed
	 * by the request JSON, as key builds it.
	 */
	static final String DETAIL = "http://api.magapp.example/service/service?act=get.article.info";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void coverDownloadCachesReadableArticlesAndMarksCoverAndList() throws Exception {
		ListView home = freeList();
		home.performItemClick(null, 1, 0); // 1103: 110301 free, 110302 locked
		// The item click only records a started intent; cover(Intent) builds the activity from it
		// and waits for its three-entry chapter list.
		BookCoverActivity cover = cover(shadowOf(app).getNextStartedActivity());
		cover.findViewById(R.id.download).performClick();
		View info = cover.findViewById(R.id.downloadInfo);
		// The download info view turning visible is the sign that the download finished; the
		// download button is hidden at the same time.
		Service.waitFor(() -> info.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, cover.findViewById(R.id.download).getVisibility());
		// Only the free article's detail is kept with local images; the locked 110302 has no kept
		// answer at all.
		assertLocalImages(CacheService.getInstance(app).qryCache(key("110301")));
		assertNull(CacheService.getInstance(app).qryCache(key("110302")));
		// A fresh getView reflects the download flag: row 1 (1103) is marked, while row 2 has not
		// been downloaded and is not.
		assertEquals(View.VISIBLE, row(home, 1).findViewById(R.id.downloadInfo).getVisibility());
		assertEquals(View.GONE, row(home, 2).findViewById(R.id.downloadInfo).getVisibility());
	}

	@Test
	public void listDownloadButtonDownloadsThatIssue() throws Exception {
		ListView home = freeList();
		// getView builds a separate row view that is not attached to the list, yet its download
		// button still starts the download, and the wait watches this same view.
		View row = row(home, 2); // 2101
		row.findViewById(R.id.download).performClick();
		Service.waitFor(() -> row.findViewById(R.id.downloadInfo).getVisibility() == View.VISIBLE);
		assertLocalImages(CacheService.getInstance(app).qryCache(key("210101")));
		// The flag is looked up with the same empty user id that key puts into the request JSON.
		assertTrue(CacheService.getInstance(app).hasDownloaded("2101", ""));
	}

	@Test
	public void offlineDownloadShowsFailureToastAndKeepsTheButton() {
		freeList().performItemClick(null, 3, 0); // 3201
		BookCoverActivity cover = cover(shadowOf(app).getNextStartedActivity());
		// The network goes off only after the cover loaded, so the chapter list comes from the
		// service and only the download meets the offline state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		cover.findViewById(R.id.download).performClick();
		// On failure the download button stays visible, the info view stays hidden and the issue
		// gets no download flag.
		Service.waitFor(() -> "下载失败,网络异常，请检查网络连接!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, cover.findViewById(R.id.download).getVisibility());
		assertEquals(View.GONE, cover.findViewById(R.id.downloadInfo).getVisibility());
		assertFalse(CacheService.getInstance(app).hasDownloaded("3201", ""));
	}

	@Test
	public void aDownloadMissingAnArticleIsNotMarkedAndNoReadableArticleStartsNone() {
		// Without a login 1101 has no readable article, so tapping download leaves the latest
		// dialog not showing.
		Service.start();
		BookCoverActivity locked = cover("1101");
		locked.findViewById(R.id.download).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		String uid = Service.loginAs("dlPart");
		Service.start().grantTrial(uid); // both of 1103's articles readable
		boolean[] kept = {false}; // the last article is kept beforehand, the first one fails offline
		// This online call keeps 110302's detail in the cache; the callback sets kept[0] once a
		// JSON answer arrives.
		new NetService(app).getArticleDetail(uid, "110302", (t, json, a) -> kept[0] = json != null);
		Service.waitFor(() -> kept[0]);
		BookCoverActivity cover = cover("1103");
		// Offline, 110301 fails while 110302 can only come from the cache, so the download is
		// partial.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		cover.findViewById(R.id.download).performClick();
		// There is no single view to wait on here, so pending work is settled before the toast,
		// the hidden info view and the missing flag are checked.
		Service.settle();
		assertEquals("下载失败,网络异常，请检查网络连接!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, cover.findViewById(R.id.downloadInfo).getVisibility());
		assertFalse(CacheService.getInstance(app).hasDownloaded("1103", uid));
	}

	@Test
	public void cacheRewritesImagesOfArticleDetailsOnly() throws Exception {
		Service.start();
		// Article-detail answer with HTML in message and one image at a relative path; quotes are
		// escaped twice, once for Java and once for JSON.
		String answer = "{\"subject\":\"题\",\"message\":\"<p class=\\\"a\\\">a</p><img src=\\\"images/article.png\\\"><p>b</p>\",\"itemid\":\"9\"}";
		CacheService cache = CacheService.getInstance(app);
		cache.cache(key("9"), answer);
		JSONObject kept = assertLocalImages(cache.qryCache(key("9")));
		assertEquals("题", kept.getString("subject"));
		assertTrue(kept.getString("message").startsWith("<p class=\"a\">a</p><img src=\"file://"));
		// The same answer under another act, or under another host with the detail act, is kept
		// unchanged, so the rewrite needs both this host and get.article.info.
		String other = "http://api.magapp.example/service/service?act=get.article.state{}";
		cache.cache(other, answer);
		assertEquals(answer, cache.qryCache(other));
		String otherHost = "http://203.0.113.10/service/service?act=get.article.info{}";
		cache.cache(otherHost, answer);
		assertEquals(answer, cache.qryCache(otherHost));
	}

	/**
	 * For example key("9") is DETAIL followed by {"user_id":"","magazine_article_id":"9"}, the key
	 * that cache("9") was stored under above.
	 */
	static String key(String itemid) {
		return DETAIL + "{\"user_id\":\"\",\"magazine_article_id\":\"" + itemid + "\"}";
	}

	/** The kept answer's message points every image at an existing local file. */
	static JSONObject assertLocalImages(String kept) throws Exception {
		JSONObject json = new JSONObject(kept);
		// Only the first img tag is checked, and the src must be in double quotes for the pattern
		// to match.
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(json.getString("message"));
		assertTrue(kept, img.find());
		assertTrue(img.group(1), img.group(1).startsWith("file:///"));
		assertTrue(new File(img.group(1).substring(7)).isFile());
		return json;
	}

	private ListView freeList() {
		Service.start();
		// Page "1" opens the home list on the free list, which has four adapter entries once
		// loaded.
		Constants.FRONTCURRENTPAGE = "1";
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter().getCount() == 4);
		return list;
	}

	/**
	 * A null convertView makes the adapter inflate a fresh row, so the test reads the state as the
	 * adapter would render it now.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens an issue's cover with the extras the lists give. */
	private BookCoverActivity cover(String issue) {
		// The extras come from the issue id: for "1103", catalogid is "11" and catid is "1";
		// sourcenum is left empty.
		return cover(new Intent(app, BookCoverActivity.class).putExtra("magazineid", issue)
				.putExtra("catalogid", issue.substring(0, 2)).putExtra("sourcenum", "").putExtra("catid", issue.substring(0, 1)));
	}

	private static BookCoverActivity cover(Intent intent) {
		BookCoverActivity cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		ListView list = (ListView) cover.findViewById(R.id.listview);
		// Three adapter entries in the chapter list mark that the issue's articles have loaded.
		Service.waitFor(() -> list.getAdapter().getCount() == 3);
		return cover;
	}
}
