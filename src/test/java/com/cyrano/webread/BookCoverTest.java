/*
 * Drives BookCoverActivity under Robolectric and checks the issue header, the article list, and
 * what each button shows or starts. Each test first either logs in through Service or only calls
 * Service.start, then opens a cover with open. Row 0 of the list adapter is the header, read
 * through head, and articles start at row 1, read through row. Intents started by the cover are
 * taken one at a time with next, which gives null when nothing was started. Each click that
 * launches a screen is therefore followed by one next.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.next;
import static com.cyrano.webread.Service.text;
import static com.cyrano.webread.Service.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrano.webread.net.NetService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The magazine cover, its article list and its actions. */
@RunWith(RobolectricTestRunner.class)
public class BookCoverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheIssueOpensAnArticleAndRunsEachAction() {
		// A user name of its own gives this test's subscribe, favourite and comment actions a
		// separate account from the other tests' users.
		Service.loginAs("coverJob");
		BookCoverActivity cover = open("1103");
		View head = head(cover), screen = cover.getWindow().getDecorView();
		assertEquals("城市生活", text(screen, R.id.book_name_view));
		assertEquals("共3期", text(head, R.id.period_count));
		assertEquals("2012年第3期", text(head, R.id.sourcenum_view));
		// Only the shape of the click count is checked: one or more digits followed by 次, such as
		// 12次.
		assertTrue(text(head, R.id.click_count_view).matches("\\d+次"));
		ImageView pic = head.findViewById(R.id.coverpic);
		// The cover picture is set later than the header text, so the test waits for the drawable
		// instead of asserting on it right away.
		Service.waitFor(() -> pic.getDrawable() != null);
		ListView list = cover.findViewById(R.id.listview);
		assertEquals("城市夜跑指南", row(list, 1).getText().toString());
		// Position 1 is the first article, because position 0 is the header; its itemid 110301 is
		// the issue id with two digits added.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("110301", next().getStringExtra("itemid"));

		cover.findViewById(R.id.subscribe).performClick();
		Service.waitFor(() -> text(screen, R.id.subscribe).equals("已订阅"));
		// A second tap on an issue that is already subscribed only shows a toast with the same 已订阅
		// text.
		cover.findViewById(R.id.subscribe).performClick();
		assertEquals("已订阅", ShadowToast.getTextOfLatestToast());
		cover.findViewById(R.id.favorite).performClick();
		Service.waitFor(() -> text(screen, R.id.favorite).equals("已收藏"));
		cover.findViewById(R.id.comment).performClick();
		Intent comment = next();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		// Returns CommentActivity's result with result code 1 and hasCommented true, as
		// CommentTest's back helper sees that screen set them; the button should then read 已评论.
		shadowOf(cover).receiveResult(comment, 1, new Intent().putExtra("hasCommented", true));
		assertEquals("已评论", text(screen, R.id.comment));

		// The share count is read before sharing, with 次 removed, so "5次" gives 5 and four shares
		// later should show 9.
		int shares = Integer.parseInt(text(head, R.id.share_count_view).replace("次", ""));
		int[] icons = {R.id.share_sina, R.id.share_renren, R.id.share_kaixin, R.id.share_qq};
		String[] hosts = {"v.t.sina.com.cn", "widget.renren.com", "www.kaixin001.com", "share.v.t.qq.com"};
		// Each pass opens the share popup and taps one network's icon, in the same order as hosts.
		// The started intent's data host must match that network's entry.
		for (int k = 0; k < 4; k++) {
			cover.findViewById(R.id.share).performClick();
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(icons[k]).performClick();
			assertEquals(hosts[k], next().getData().getHost());
		}
		// Lets pending work run before the back-issue list is opened, because that list must
		// already count the four shares.
		settle();
		settle();
		head.findViewById(R.id.history_menu).performClick();
		// The history tap only starts OldPeriodicalActivity; that activity is built here from the
		// started intent so its list can be read.
		OldPeriodicalActivity old = Robolectric.buildActivity(OldPeriodicalActivity.class, next()).setup().get();
		ListView issues = old.findViewById(R.id.listview);
		Service.waitFor(() -> issues.getAdapter().getCount() == 3);
		// The first back issue's share text is the earlier count plus the four shares, for example
		// 5 gives 分享：9次.
		assertEquals("分享：" + (shares + 4) + "次", text(issues.getAdapter().getView(0, null, issues), R.id.share));

		// Home starts MainActivity and also finishes the cover.
		cover.findViewById(R.id.home).performClick();
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(cover.isFinishing());
	}

	@Test
	public void ratingShowsTheFlooredPointsAndHalfAsManyStars() {
		String uid = Service.loginAs("coverRate");
		boolean[] sent = {false};
		// The comment is posted with 7.8 points before the cover opens, so the header shows the
		// rating. The one-element array lets the callback lambda set a flag that the wait can
		// read.
		new NetService(app).commentMagazine(uid, "coverRate", "1201", "好看", "7.8", (t, r, a) -> sent[0] = true);
		Service.waitFor(() -> sent[0]);
		View head = head(open("1201"));
		// 7.8 is floored to 7 for the score text, and the bar holds half of the floored value: 7 /
		// 2 = 3.5 stars, not 3.9.
		assertEquals("7分", text(head, R.id.rating_score_view));
		assertEquals(3.5f, ((RatingBar) head.findViewById(R.id.seeking)).getRating(), 0f);
	}

	@Test
	public void singleIssueToastsInsteadOfOpeningBackIssues() {
		// No login here, which the logged-out actions test depends on as well.
		Service.start();
		View head = head(open("2101"));
		assertEquals("共1期", text(head, R.id.period_count));
		// With only one issue, the history tap shows a toast and starts nothing, so next returns
		// null.
		head.findViewById(R.id.history_menu).performClick();
		assertEquals("只有这一期", ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	@Test
	public void lockedArticleIsGreyAndOffersLoginWhileAFreeOneOpens() {
		Service.start();
		BookCoverActivity cover = open("1103");
		ListView list = cover.findViewById(R.id.listview);
		Spanned locked = (Spanned) row(list, 2).getText(), free = (Spanned) row(list, 1).getText();
		// The locked second article is drawn in 0xFFA4A0A0 through a ForegroundColorSpan; the free
		// first article has no colour span at all.
		assertEquals(0xFFA4A0A0, locked.getSpans(0, locked.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(0, free.getSpans(0, free.length(), ForegroundColorSpan.class).length);
		list.performItemClick(row(list, 2), 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请登录后阅读本文", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button handling is idled through the main looper before the started
		// LoginActivity intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(ArticleActivity.class.getName(), next().getComponent().getClassName());

		ListView lockedFirst = open("3201").findViewById(R.id.listview); // 320101 locked, 320102 free
		// Row 2 here is the free second article. currentIndex must select 320102 inside idList in
		// that list's own order, whatever idList holds for the locked 320101 in front of it.
		lockedFirst.performItemClick(row(lockedFirst, 2), 2, 2);
		Intent article = next();
		List<Map<String, String>> ids = (List<Map<String, String>>) article.getSerializableExtra("idList");
		assertEquals("320102", ids.get(article.getIntExtra("currentIndex", -1)).get("itemid"));
	}

	@Test
	public void actionsWithoutLoginSendToLoginAndBackCloses() {
		Service.start();
		BookCoverActivity cover = open("1103");
		// While logged out, each of the four actions starts LoginActivity with tab "bookcover"
		// instead of doing its work.
		for (int id : new int[] {R.id.subscribe, R.id.favorite, R.id.comment, R.id.share}) {
			cover.findViewById(id).performClick();
			Intent login = next();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals("bookcover", login.getStringExtra("tab"));
		}
		cover.findViewById(R.id.goback).performClick();
		assertTrue(cover.isFinishing());
	}

	/** Opens an issue's cover with the extras HomePageFragment gives, once its articles are listed. */
	private BookCoverActivity open(String issue) {
		// Ids give their own catalogid and catid, so "1103" gives catalogid "11" and catid "1".
		// sourcenum is left empty, so the header's "2012年第3期" has to come from the loaded issue
		// data.
		Intent intent = new Intent(app, BookCoverActivity.class).putExtra("magazineid", issue)
				.putExtra("catalogid", issue.substring(0, 2)).putExtra("sourcenum", "")
				.putExtra("catid", issue.substring(0, 1));
		BookCoverActivity cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		ListView list = cover.findViewById(R.id.listview);
		// A count of 3 means the header plus two articles, so every issue opened through this
		// helper must list exactly two articles, or the wait cannot pass.
		Service.waitFor(() -> list.getAdapter().getCount() == 3 && !text(list.getRootView(), R.id.book_name_view).isEmpty());
		return cover;
	}

	/**
	 * Builds a new header view from position 0 on each call, so it shows the adapter's data at the
	 * time of the call.
	 */
	private static View head(BookCoverActivity cover) {
		ListView list = cover.findViewById(R.id.listview);
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * Returns only the title TextView of the article row at the given position; its text may be a
	 * Spanned carrying the locked colour.
	 */
	private static TextView row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.chapters_name);
	}
}
