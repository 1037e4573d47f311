/*
 * Drives the article screen the way a user reaches it: open issue 1103's cover, tap an article
 * row, and work with the ArticleActivity and WebView that start. Article content is checked
 * through the page's JavaScript bridge, whose loadData call carries the article JSON followed by
 * theme, font and screen height. Constants.STYLE and FONT are static and shared, so the tests that
 * depend on them set them first.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The article reader. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are set by open; reader and web are set only when a row is tapped.
	 */
	private BookCoverActivity cover;
	private ArticleActivity reader;
	private WebView web;

	@Test
	public void bridgeLoadsTheArticleWithThemeFontAndScreenHeight() throws Exception {
		Constants.STYLE = 2;
		Constants.FONT = 3;
		open(1);
		assertEquals("file:///android_asset/article.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("城市生活", ((TextView) reader.findViewById(R.id.chapter_name)).getText().toString());
		// The last three loadData arguments are theme 2, font 3 and the display height, as set
		// above.
		JSONObject article = load(",2,3," + reader.getWindowManager().getDefaultDisplay().getHeight() + ")");
		assertEquals("城市夜跑指南", article.getString("subject"));
		assertTrue(article.getString("message").contains("<img"));
	}

	@Test
	public void settingsPopupMarksAndAppliesThemeAndFontAtOnce() {
		Constants.STYLE = 1;
		Constants.FONT = 2;
		open(1);
		reader.findViewById(R.id.read_state).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertTrue(popup.findViewById(R.id.style1).isSelected());
		assertTrue(popup.findViewById(R.id.font2).isSelected());
		// A theme tap is applied through the same changeFontSize call, carrying the unchanged font
		// 2.
		popup.findViewById(R.id.style3).performClick();
		assertEquals(3, Constants.STYLE);
		assertTrue(popup.findViewById(R.id.style3).isSelected());
		assertFalse(popup.findViewById(R.id.style1).isSelected());
		assertEquals("javascript:changeFontSize(2)", shadowOf(web).getLastLoadedUrl());
		popup.findViewById(R.id.font1).performClick();
		assertEquals(1, Constants.FONT);
		assertTrue(popup.findViewById(R.id.font1).isSelected());
		assertFalse(popup.findViewById(R.id.font2).isSelected());
		assertEquals("javascript:changeFontSize(1)", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void favouriteCommentAndShareForALoggedInReader() throws Exception {
		// The time-based suffix gives a name unlikely to match an account from an earlier run.
		String user = Service.loginAs("artrd" + System.nanoTime() % 100000);
		open(1);
		// Waits for the article to reach the page before favouriting.
		load(")");
		reader.findViewById(R.id.favorite).performClick();
		TextView favorite = (TextView) reader.findViewById(R.id.favorite);
		Service.waitFor(() -> favorite.getText().toString().equals("已收藏"));
		// The cache key is the list request's url followed by its param JSON. The wait ends once
		// that cached list holds article 110301.
		String key = "http://api.magapp.example/service/service?act=get.magazine.item.article.favorite.list"
				+ "{\"user_id\":\"" + user + "\",\"favorite_type\":\"3\"}";
		Service.waitFor(() -> String.valueOf(CacheService.getInstance(app).qryCache(key)).contains("110301"));

		reader.findViewById(R.id.comment).performClick();
		Intent comment = shadowOf(app).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		// The comment screen receives type 1 and the article's item id.
		assertEquals(1, comment.getIntExtra("commentType", 0));
		assertEquals("110301", comment.getStringExtra("itemid"));

		reader.findViewById(R.id.share).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_sina).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		JSONObject[] info = new JSONObject[1]; // AsyncTasks run one after another: this follows the share
		new NetService(app).getUserInfo(user, (t, json, a) -> info[0] = json);
		Service.waitFor(() -> info[0] != null);
		// The single share shows up in the user's share_count.
		assertEquals("1", info[0].getJSONObject("result").getString("share_count"));
	}

	@Test
	public void favouriteOfflineOrBeforeTheArticleLoadsLeavesTheButtonUsable() {
		Service.loginAs("artfav" + System.nanoTime() % 100000);
		open(1);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// While the network is reported down, the favourite click must not leave the button
		// disabled.
		shadowOf(network).setDefaultNetworkActive(false);
		TextView favorite = (TextView) reader.findViewById(R.id.favorite);
		favorite.performClick();
		Service.settle();
		assertTrue(favorite.isClickable());
		shadowOf(network).setDefaultNetworkActive(true);
		// The article was never loaded in this test, so this click shows that favouriting works
		// before the bridge runs.
		favorite.performClick();
		Service.waitFor(() -> favorite.getText().toString().equals("已收藏"));
		Service.settle();
	}

	@Test
	public void downloadedArticlePageShowsLocalImages() throws Exception {
		open(0);
		cover.findViewById(R.id.download).performClick();
		Service.waitFor(() -> cover.findViewById(R.id.downloadInfo).getVisibility() == View.VISIBLE);
		open(1);
		DownloadTest.assertLocalImages(load(")").toString());
	}

	@Test
	public void swipeHidesAndShowsBarsAndHomeAndBackLeave() {
		open(1);
		View topbar = reader.findViewById(R.id.topbar);
		// A finger moving up the screen hides both bars; moving down shows them again.
		swipe(500, 300);
		assertEquals(View.GONE, topbar.getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.bottomBar).getVisibility());
		swipe(300, 500);
		assertEquals(View.VISIBLE, topbar.getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.bottomBar).getVisibility());

		reader.findViewById(R.id.home).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Home starts MainActivity and also finishes the reader, while goback only finishes it.
		assertTrue(reader.isFinishing());
		open(1);
		reader.findViewById(R.id.goback).performClick();
		assertTrue(reader.isFinishing());
	}

	private void swipe(float from, float to) {
		// Only DOWN and MOVE are sent, at x 10, so the bars react before any UP event.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, to, 0));
	}

	/** Calls the page's bridge as article.html does on load, from a thread of its own; returns the article handed to loadData. */
	private JSONObject load(String tail) throws Exception {
		// The bridge runs on a thread of its own, as a page's JavaScript calls do. join ensures
		// clickOnAndroid has returned, and the wait then covers the loadData URL arriving later.
		Thread bridge = new Thread(((ArticleActivity.DemoJavaScriptInterface) shadowOf(web).getJavascriptInterface("demo"))::clickOnAndroid);
		bridge.start();
		bridge.join();
		Service.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:loadData("));
		String url = shadowOf(web).getLastLoadedUrl();
		// The tail checks the trailing arguments; for example, ")" accepts any.
		assertTrue(url, url.endsWith(tail));
		// Index 20 skips "javascript:loadData(", and the end is the third comma from the right, so
		// commas inside the JSON do not matter. For example,
		// javascript:loadData({"a":1,"b":2},2,3,1920) yields {"a":1,"b":2}.
		return new JSONObject(url.substring(20, url.lastIndexOf(',', url.lastIndexOf(',', url.lastIndexOf(',') - 1) - 1)));
	}

	/** Opens issue 1103's cover as the home list does, and taps the article row at this position (0: none). */
	private void open(int position) {
		Service.start();
		Intent intent = new Intent(app, BookCoverActivity.class).putExtra("magazineid", "1103")
				.putExtra("catalogid", "11").putExtra("sourcenum", "2012年第3期").putExtra("catid", "1");
		cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		ListView list = (ListView) cover.findViewById(R.id.listview);
		TextView name = (TextView) cover.findViewById(R.id.book_name_view);
		// Waits until all three rows and the issue name are shown before tapping.
		Service.waitFor(() -> list.getAdapter().getCount() == 3 && name.length() > 0);
		if (position > 0) {
			// Row 0 is never tapped, and the reader is built from the intent the cover actually
			// started.
			list.performItemClick(null, position, 0);
			reader = Robolectric.buildActivity(ArticleActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			web = (WebView) reader.findViewById(R.id.webview);
		}
	}
}
