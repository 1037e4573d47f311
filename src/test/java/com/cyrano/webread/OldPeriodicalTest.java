/*
 * Robolectric test of the back-issues screen. From a cover's chapter row, the history_menu button
 * starts OldPeriodicalActivity, which lists the magazine's issues newest first. A tap on an issue
 * starts BookCoverActivity with that issue's extras, and goback finishes the screen.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Back issues list the magazine's issues and a tap opens that cover. */
@RunWith(RobolectricTestRunner.class)
public class OldPeriodicalTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsTheIssuesNewestFirstAndATapOpensThatCover() {
		Service.loginAs("oldJob");
		Intent intent = new Intent(app, BookCoverActivity.class).putExtra("magazineid", "3102")
				.putExtra("catalogid", "31").putExtra("sourcenum", "2012年第2期").putExtra("catid", "3");
		BookCoverActivity cover = Robolectric.buildActivity(BookCoverActivity.class, intent).setup().get();
		ListView chapters = cover.findViewById(R.id.listview);
		// Waits for both the chapter list and the magazine name, so the cover has loaded before
		// its button is used.
		Service.waitFor(() -> chapters.getAdapter().getCount() == 3 && !text(cover, R.id.book_name_view).isEmpty());
		chapters.getAdapter().getView(0, null, chapters).findViewById(R.id.history_menu).performClick();

		OldPeriodicalActivity old = Robolectric.buildActivity(OldPeriodicalActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The back-issues screen shows the magazine's name from the start.
		assertEquals("财经观察", text(old, R.id.magazine_name));
		ListView list = old.findViewById(R.id.listview);
		Service.waitFor(() -> list.getAdapter().getCount() == 2);
		View newest = list.getAdapter().getView(0, null, list), oldest = list.getAdapter().getView(1, null, list);
		assertEquals("2012年第2期", ((TextView) newest.findViewById(R.id.date)).getText().toString());
		assertEquals("2012年第1期", ((TextView) oldest.findViewById(R.id.date)).getText().toString());
		// Tapping the older issue opens 3101; catalogid and catid keep the same two- and
		// one-character prefixes as its id.
		list.performItemClick(oldest, 1, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BookCoverActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("3101", opened.getStringExtra("magazineid"));
		assertEquals("31", opened.getStringExtra("catalogid"));
		assertEquals("3", opened.getStringExtra("catid"));
		assertEquals("2012年第1期", opened.getStringExtra("sourcenum"));
		old.findViewById(R.id.goback).performClick();
		assertTrue(old.isFinishing());
	}
}
