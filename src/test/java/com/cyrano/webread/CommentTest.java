/*
 * Drives CommentActivity, reached either from a cover's comment button or built directly from the
 * extras a cover passes. send enters a rating and text, and the posted comment is read back from
 * the list. Adapter item 0 is not a comment, so first reads the newest comment at position 1. back
 * taps the back button, expects result code 1 and returns the hasCommented flag. User names end in
 * up to five nanoTime digits and comment texts carry the full nanoTime, so each run can find its
 * own new comment.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrano.webread.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A magazine's or an article's comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CommentActivity screen;
	private ListView list;

	@Test
	public void magazineCommentIsPostedListedAndReportedBack() {
		Service.loginAs("cmtmag" + System.nanoTime() % 100000);
		Intent intent = new Intent(app, BookCoverActivity.class).putExtra("magazineid", "1202")
				.putExtra("catalogid", "12").putExtra("sourcenum", "2012年第3期").putExtra("catid", "1");
		BookCoverActivity cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		TextView name = (TextView) cover.findViewById(R.id.book_name_view);
		// The cover's name text fills only after its data loads, and the comment button is used
		// after that.
		Service.waitFor(() -> name.length() > 0);
		cover.findViewById(R.id.comment).performClick();
		open(shadowOf(app).getNextStartedActivity());
		assertEquals("家居设计", ((TextView) screen.findViewById(R.id.magazine_name)).getText().toString());
		String text = "cmtmag " + System.nanoTime();
		send(4f, text);
		// The list must grow past its first item and show this run's text at position 1.
		Service.waitFor(() -> list.getCount() > 1 && text.equals(first().getContent()));
		assertTrue(back());
	}

	@Test
	public void pointIsTheDoubledRatingAndTheListShowsItHalved() {
		Service.loginAs("cmtart" + System.nanoTime() % 100000);
		open(new Intent(app, CommentActivity.class).putExtra("commentType", 1).putExtra("magazineid", "1102")
				.putExtra("magazinename", "骑车上班的一年").putExtra("itemid", "110201"));
		String text = "cmtart " + System.nanoTime();
		send(3.5f, text);
		// The point field shows the rating doubled: 3.5 × 2 = 7.
		assertEquals("7", ((TextView) screen.findViewById(R.id.point)).getText().toString());
		Service.waitFor(() -> list.getCount() > 1 && text.equals(first().getContent()));
		// The stored rank is the doubled value as "7.0", and the list row halves it again to 3.5
		// stars.
		assertEquals("7.0", first().getComment_rank());
		RatingBar row = (RatingBar) list.getAdapter().getView(1, null, list).findViewById(R.id.rating_bar);
		assertEquals(3.5f, row.getRating(), 0f);
	}

	@Test
	public void failedSendToastsAndBackReportsNoComment() {
		Service.loginAs("cmtno" + System.nanoTime() % 100000);
		open(new Intent(app, CommentActivity.class).putExtra("commentType", 0).putExtra("magazineid", "1202")
				.putExtra("magazinename", "家居设计").putExtra("itemid", ""));
		// Whitespace-only text fails with the 评论失败 toast, and back then reports no comment.
		send(2f, "  ");
		Service.waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(back());

		open(new Intent(app, CommentActivity.class).putExtra("commentType", 1).putExtra("magazineid", "1102")
				.putExtra("magazinename", "骑车上班的一年").putExtra("itemid", "110201"));
		// Lets the second screen's opening work finish before the proxy port is changed.
		Service.settle();
		System.setProperty("http.proxyPort", "9"); // the service is unreachable
		try {
			send(3f, "离线时的评论");
			Service.waitFor(() -> "网络连接失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			// The screen stays open after the network failure.
			assertFalse(screen.isFinishing());
		} finally {
			// Runs in finally so it happens whether or not the offline checks pass.
			Service.start();
		}
	}

	private void open(Intent intent) {
		// Keeps the screen and its list in fields for send, first and back to use.
		screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		list = (ListView) screen.findViewById(R.id.listview);
	}

	private void send(float rating, String text) {
		((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(rating);
		((EditText) screen.findViewById(R.id.commentinfo)).setText(text);
		// The rating bar and the text are set before the tap, because the send reads them.
		screen.findViewById(R.id.send).performClick();
	}

	private Comment first() {
		return (Comment) list.getAdapter().getItem(1);
	}

	/** Taps back and returns the hasCommented result. */
	private boolean back() {
		screen.findViewById(R.id.goback).performClick();
		assertTrue(screen.isFinishing());
		// Result code 1 is expected whether or not a comment was posted.
		assertEquals(1, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getBooleanExtra("hasCommented", false);
	}
}
