/*
 * Exercises MainActivity's bookshelf with its four tabs: recently read, subscribed, favourite
 * magazines and favourite articles. Each tab is filled through NetService calls or through taps on
 * covers and the reader, then the grid or article list, the long-press delete marks, the confirm
 * dialog and the cached lists are checked. Constants.SHELF_STATE is set before a shelf opens and
 * picks its first tab: 3 is recently read, 2 is subscriptions and 1 is favourite magazines in
 * these tests. A shelf opened later comes back on the tab picked last. Setup calls take their
 * callbacks from done and the tests wait for pending to drop back to zero. Cached lists are looked
 * up in CacheService by the API address followed by the act name and its JSON parameter, and held
 * fetches the same list directly so the two can be compared.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.next;
import static com.cyrano.webread.Service.text;
import static com.cyrano.webread.Service.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.HttpConManager;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.List;
import java.util.Map;

/** The bookshelf's four tabs, their taps, long press and delete. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
	/**
	 * Cache keys are this prefix, then the act name, then the JSON param with no separator, as the
	 * key built in the favourite test shows.
	 */
	private static final String API = "http://api.magapp.example/service/service?act=";
	private final Application app = RuntimeEnvironment.getApplication();
	private NetService net;
	/**
	 * Number of NetService requests started through done whose callbacks have not yet run.
	 */
	private int pending;

	@Test
	public void showsEachTabOpensCoverOrArticleAndReopensTheLastTab() {
		String uid = Service.loginAs("shelfJob");
		net = new NetService(app);
		// Recent read of 1103, subscription to 3102, favourite magazine 2101 and favourite article
		// 210101 from 2101 give each tab exactly one entry.
		net.readedArticle(uid, "1103", "", "", "", "11", "1", done());
		net.subscribeMagazine(uid, "3102", "31", done());
		net.collectMagazine(uid, "2101", "", "", "", "21", "2", done());
		net.collectArticle(uid, "2101", "", "", "210101", "", done());
		Service.waitFor(() -> pending == 0);
		// 3 opens the shelf on the recently-read tab, and shelf(1) waits for its single cover.
		Constants.SHELF_STATE = 3;
		MainActivity main = shelf(1);
		GridView grid = main.findViewById(R.id.gridlistview);
		assertTrue(main.findViewById(R.id.recently_read).isSelected());
		// A shelf tap passes the stored sourcenum, "2012年第3期", while the cover helper in this
		// class passes an empty one.
		item(grid, 0).findViewById(R.id.imageView).performClick();
		Intent cover = next();
		assertEquals("1103", cover.getStringExtra("magazineid"));
		assertEquals("11", cover.getStringExtra("catalogid"));
		assertEquals("1", cover.getStringExtra("catid"));
		assertEquals("2012年第3期", cover.getStringExtra("sourcenum"));
		String[] shown = {"3102", "2101"};
		int[] tabs = {R.id.has_subscribe, R.id.has_faverite_book};
		// The same grid serves both tabs. Only favourite magazines (k == 1) show
		// collectArticleflag; subscriptions hide it.
		for (int k = 0; k < 2; k++) {
			main.findViewById(tabs[k]).performClick();
			Service.waitFor(() -> grid.getAdapter().getCount() == 1 && grid.getVisibility() == View.VISIBLE);
			assertEquals(k == 1 ? View.VISIBLE : View.GONE, item(grid, 0).findViewById(R.id.collectArticleflag).getVisibility());
			item(grid, 0).findViewById(R.id.imageView).performClick();
			assertEquals(shown[k], next().getStringExtra("magazineid"));
		}
		// The article-favourite tab uses a separate ListView whose adapter stays null until its
		// first load, hence the null check in the wait.
		main.findViewById(R.id.has_faverite_chapter).performClick();
		ListView list = main.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("手机电池为何越用越短", ((TextView) row.findViewById(R.id.book_title)).getText().toString());
		row.performClick();
		assertEquals("210101", next().getStringExtra("itemid"));
		// A new MainActivity with covers -1 skips the grid wait; the article tab picked above must
		// still be the selected one.
		assertTrue(shelf(-1).findViewById(R.id.has_faverite_chapter).isSelected());
	}

	@Test
	public void magazineFavouritedOnItsCoverShowsOnTheShelf() {
		String uid = Service.loginAs("shelfFav");
		Constants.SHELF_STATE = 1;
		// The shelf is opened once with no covers before anything is favourited, so the later
		// shelf(1) must pick up the change.
		shelf(0);
		BookCoverActivity cover = cover("1202");
		cover.findViewById(R.id.favorite).performClick();
		String key = API + "get.magazine.item.favorite.list{\"user_id\":\"" + uid + "\",\"favorite_type\":\"2\"}";
		// The favourite reaches the shelf only once the favourite-magazine list cached under type
		// 2 contains 1202.
		Service.waitFor(() -> CacheService.getInstance(app).qryCache(key).contains("1202"));
		GridView grid = shelf(1).findViewById(R.id.gridlistview);
		item(grid, 0).findViewById(R.id.imageView).performClick();
		assertEquals("1202", next().getStringExtra("magazineid"));
	}

	@Test
	public void deletingTheSecondOfTwoSubscriptionsRemovesThatOne() {
		String uid = Service.loginAs("shelfSubs");
		net = new NetService(app);
		net.subscribeMagazine(uid, "1103", "11", done());
		net.subscribeMagazine(uid, "3102", "31", done());
		Service.waitFor(() -> pending == 0);
		Constants.SHELF_STATE = 2;
		GridView grid = shelf(2).findViewById(R.id.gridlistview);
		// A long press on one cover shows the delete marks; item 1 is then 3102, the later
		// subscription, as the cache check below confirms.
		item(grid, 0).findViewById(R.id.imageView).performLongClick();
		assertEquals(View.VISIBLE, item(grid, 0).findViewById(R.id.delImage).getVisibility());
		delete(item(grid, 1).findViewById(R.id.delImage));
		Service.waitFor(() -> grid.getAdapter().getCount() == 1);
		String kept = CacheService.getInstance(app).qryCache(
				API + "get.magazine.subcribe.list{\"user_id\":\"" + uid + "\",\"subcribe_type\":\"1\"}");
		assertTrue(kept.contains("1103"));
		assertFalse(kept.contains("3102"));
		// The first tap after a delete only leaves edit mode, so nothing starts and the marks are
		// hidden; only the second tap opens the cover.
		item(grid, 0).findViewById(R.id.imageView).performClick();
		assertNull(next());
		assertEquals(View.GONE, item(grid, 0).findViewById(R.id.delImage).getVisibility());
		item(grid, 0).findViewById(R.id.imageView).performClick();
		assertEquals("1103", next().getStringExtra("magazineid"));
	}

	@Test
	public void secondOfEachKindKeptFromTheCoverAndTheReaderDeletesOnTheShelf() {
		String uid = Service.loginAs("shelfSecond");
		for (String issue : new String[] {"1103", "2101"}) {
			BookCoverActivity cover = cover(issue);
			ListView articles = cover.findViewById(R.id.listview);
			Service.waitFor(() -> articles.getAdapter().getCount() == 3);
			// Opens the first article (position 1); the view argument is null and the tap goes by
			// position only.
			articles.performItemClick(null, 1, 0);
			ArticleActivity reader = Robolectric.buildActivity(ArticleActivity.class, next()).setup().get();
			WebView web = reader.findViewById(R.id.webview);
			((ArticleActivity.DemoJavaScriptInterface) shadowOf(web).getJavascriptInterface("demo")).clickOnAndroid();
			// Calling clickOnAndroid on the page's "demo" interface is what leads to a
			// javascript:loadData(...) load; the reader's favourite button is used only after
			// that.
			Service.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:loadData("));
			reader.findViewById(R.id.favorite).performClick();
			Service.waitFor(() -> text(reader, R.id.favorite).equals("已收藏"));
			cover.findViewById(R.id.subscribe).performClick();
			cover.findViewById(R.id.favorite).performClick();
			Service.waitFor(() -> text(cover, R.id.subscribe).equals("已订阅") && text(cover, R.id.favorite).equals("已收藏"));
		}
		// Builds the three list keys: subscriptions with type 1, favourite magazines with type 2
		// and favourite articles with type 3.
		String user = "{\"user_id\":\"" + uid + "\",";
		String[] lists = {"get.magazine.subcribe.list" + user + "\"subcribe_type\":\"1\"}",
				"get.magazine.item.favorite.list" + user + "\"favorite_type\":\"2\"}",
				"get.magazine.item.article.favorite.list" + user + "\"favorite_type\":\"3\"}"};
		for (String list : lists) { // the kept lists are refreshed in the background
			// The service's own answer from held must equal the cached copy before the shelf is
			// read, so the shelf shows the up-to-date lists.
			Service.waitFor(() -> held(list).equals(CacheService.getInstance(app).qryCache(API + list)));
		}
		Constants.SHELF_STATE = 2;
		MainActivity main = shelf(2);
		GridView grid = main.findViewById(R.id.gridlistview);
		for (int tab : new int[] {R.id.has_subscribe, R.id.has_faverite_book}) {
			main.findViewById(tab).performClick();
			Service.waitFor(() -> grid.getAdapter().getCount() == 2);
			// On both tabs the second cover is 2101; its article-favourite flag shows only on the
			// favourite-magazine tab.
			assertEquals(tab == R.id.has_subscribe ? View.GONE : View.VISIBLE,
					item(grid, 1).findViewById(R.id.collectArticleflag).getVisibility());
			item(grid, 0).findViewById(R.id.imageView).performLongClick();
			// Item 1 is 2101, the issue handled second, so 1103 is the one expected to stay.
			delete(item(grid, 1).findViewById(R.id.delImage));
			Service.waitFor(() -> grid.getAdapter().getCount() == 1);
		}
		main.findViewById(R.id.has_faverite_chapter).performClick();
		ListView list = main.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The article row's delete button appears only after the long press, so the row view is
		// built again to reach it.
		list.getAdapter().getView(1, null, list).performLongClick();
		delete(list.getAdapter().getView(1, null, list).findViewById(R.id.article_del_btn));
		Service.waitFor(() -> list.getAdapter().getCount() == 1);
		for (String kept : lists) {
			// After the three deletes, every list as the service answers it keeps 1103 and no
			// longer holds 2101.
			assertTrue(held(kept).contains("1103"));
			assertFalse(held(kept).contains("2101"));
		}
	}

	@Test
	public void aNewUserSeesEachEmptyTabsMessage() {
		Service.loginAs("shelfNone");
		Constants.SHELF_STATE = 3;
		MainActivity main = shelf(0);
		// The recently-read tab's empty message appears as a toast as soon as the empty shelf
		// opens.
		assertEquals("您还没有阅读过任何期刊", ShadowToast.getTextOfLatestToast());
		int[] tabs = {R.id.has_subscribe, R.id.has_faverite_book, R.id.has_faverite_chapter};
		String[] messages = {"您还没有订阅过任何期刊", "您没有收藏的期刊", "您还没有收藏过任何文章"};
		for (int k = 0; k < 3; k++) {
			main.findViewById(tabs[k]).performClick();
			String message = messages[k];
			// Each empty tab's toast comes after its load, so the test waits for the matching
			// text. The copy in message gives the lambda a value it can capture.
			Service.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void afterShelfDeletesTheCoverOffersFavouriteAndSubscribeAgain() {
		String uid = Service.loginAs("shelfState");
		net = new NetService(app);
		net.subscribeMagazine(uid, "1103", "11", done());
		net.collectMagazine(uid, "1103", "", "", "", "11", "1", done());
		Service.waitFor(() -> pending == 0);
		BookCoverActivity cover = cover("1103");
		// Both states are confirmed as set on the cover before they are removed from the shelf.
		Service.waitFor(() -> text(cover, R.id.subscribe).equals("已订阅") && text(cover, R.id.favorite).equals("已收藏"));
		Constants.SHELF_STATE = 1;
		MainActivity main = shelf(1);
		GridView grid = main.findViewById(R.id.gridlistview);
		item(grid, 0).findViewById(R.id.imageView).performLongClick();
		// The favourite-magazine tab (SHELF_STATE 1) is cleared first, then the subscription tab.
		delete(item(grid, 0).findViewById(R.id.delImage));
		Service.waitFor(() -> grid.getAdapter().getCount() == 0);
		main.findViewById(R.id.has_subscribe).performClick();
		Service.waitFor(() -> grid.getAdapter().getCount() == 1);
		item(grid, 0).findViewById(R.id.imageView).performLongClick();
		delete(item(grid, 0).findViewById(R.id.delImage));
		Service.waitFor(() -> grid.getAdapter().getCount() == 0);
		settle();
		settle();
		BookCoverActivity again = cover("1103");
		settle();
		// A cover opened after both shelf deletes offers 订阅 and 收藏 again.
		assertEquals("订阅", text(again, R.id.subscribe));
		assertEquals("收藏", text(again, R.id.favorite));
	}

	@Test
	public void recentReadsTakeNoDeleteMarkWhileAnArticleFavouriteDeletes() {
		String uid = Service.loginAs("shelfEdit");
		net = new NetService(app);
		net.readedArticle(uid, "2101", "", "", "", "21", "2", done());
		net.collectArticle(uid, "1103", "", "", "110301", "", done());
		// The first wait makes 110301 the earlier favourite article, so it is row 0 in the list
		// below, before 210101 is added.
		Service.waitFor(() -> pending == 0);
		net.collectArticle(uid, "2101", "", "", "210101", "", done());
		Service.waitFor(() -> pending == 0);
		Constants.SHELF_STATE = 3;
		MainActivity main = shelf(1);
		GridView grid = main.findViewById(R.id.gridlistview);
		item(grid, 0).findViewById(R.id.imageView).performLongClick();
		// A long press on the recently-read tab leaves the delete mark hidden.
		assertEquals(View.GONE, item(grid, 0).findViewById(R.id.delImage).getVisibility());

		main.findViewById(R.id.has_faverite_chapter).performClick();
		ListView list = main.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.article_del_btn).getVisibility());
		row.performLongClick();
		// Built again after the long press, because the button's visibility changes only in views
		// made from then on.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.article_del_btn).getVisibility());
		delete(row.findViewById(R.id.article_del_btn));
		// Deleting row 0 leaves 210101 alone. Its tap must send an idList and currentIndex that
		// point to it, and the cached article-favourite list must drop 110301.
		Service.waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		Intent article = next();
		assertEquals("210101", article.getStringExtra("itemid"));
		List<Map<String, String>> ids = (List<Map<String, String>>) article.getSerializableExtra("idList");
		assertEquals("210101", ids.get(article.getIntExtra("currentIndex", -1)).get("itemid"));
		assertFalse(CacheService.getInstance(app).qryCache(API + "get.magazine.item.article.favorite.list{\"user_id\":\""
				+ uid + "\",\"favorite_type\":\"3\"}").contains("110301"));
	}

	@Test
	public void leavingWhileAShelfLoadsClosesItsDialog() {
		Service.loginAs("shelfLeave");
		// Requests are held until the latch opens, so the bookshelf's loading dialog is still
		// showing when the activity is destroyed.
		CountDownLatch hold = Service.holdRequests();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", "bookshelf")).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		try {
			assertTrue(loading.isShowing());
			// The latch is released in finally so held requests can go on even when an assertion
			// fails.
			main.pause().stop().destroy();
		} finally {
			hold.countDown(); // the reply is handled only when the main looper next runs
		}
		// Destroying the activity must have closed the dialog, while the held reply has not yet
		// been handled.
		assertFalse(loading.isShowing());
		// Lets the released reply run after the activity is gone.
		settle();
	}

	/** Opens MainActivity on its bookshelf tab, as LoginActivity does, and waits for a grid of that many covers. */
	private MainActivity shelf(int covers) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab", "bookshelf")).setup().get();
		GridView grid = main.findViewById(R.id.gridlistview);
		// A negative count skips the wait. Otherwise, since && binds tighter than ||, the grid
		// must be visible and hold exactly that many covers.
		Service.waitFor(() -> covers < 0 || grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == covers);
		return main;
	}

	/**
	 * Builds a cover from the issue id with the same extras as the cover helper in BookCoverTest,
	 * but waits only for the magazine name and not for the article rows.
	 */
	private BookCoverActivity cover(String issue) {
		Intent intent = new Intent(app, BookCoverActivity.class).putExtra("magazineid", issue)
				.putExtra("catalogid", issue.substring(0, 2)).putExtra("sourcenum", "")
				.putExtra("catid", issue.substring(0, 1));
		BookCoverActivity cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		Service.waitFor(() -> !text(cover, R.id.book_name_view).isEmpty());
		return cover;
	}

	/** The service's own answer to a list request, as NetService would key it. */
	private static String held(String list) {
		// Splits at the first '{'. For example, "get.magazine.subcribe.list{...}" asks API plus
		// "get.magazine.subcribe.list" with param "{...}", the way NetService keys its cache.
		int param = list.indexOf('{');
		return HttpConManager.getInstance().getJSONObjectData(API + list.substring(0, param), 1,
				Collections.<NameValuePair>singletonList(new BasicNameValuePair("param", list.substring(param)))).toString();
	}

	/**
	 * Taps a delete mark, confirms with the dialog's positive button, and idles the main looper so
	 * the confirmed delete is handled before the caller waits on counts.
	 */
	private static void delete(View mark) {
		mark.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call adds one to pending, and the returned callback takes it away, whatever result it
	 * receives.
	 */
	private CallBackInterface done() {
		pending++;
		return (type, result, array) -> pending--;
	}

	/**
	 * Builds a new view for the given position on each call, so a view must be fetched again after
	 * edit mode or the data changes.
	 */
	private static View item(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}
}
