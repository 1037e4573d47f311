/*
 * Runs searches from the main screen's search tab against the stub server and checks the result
 * list, the tap that opens a cover, the empty-keyword toast and the no-result text. The search
 * helper builds MainActivity once per test instance and reuses it, so later searches in the same
 * test read the same list and no-result views.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.webread.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search by keyword, empty keyword and no hit, a tap opens the cover. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	private ListView search(String keyword) {
		if (main == null) {
			Service.start();
			Constants.FRONTCURRENTPAGE = "0";
			main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
			main.findViewById(R.id.tab_search).performClick();
			Service.waitFor(() -> main.findViewById(R.id.search_edit) != null);
		}
		ListView list = main.findViewById(R.id.listview);
		// The adapter held before the tap is kept so that the reply can be detected even when the
		// new list has the same row count.
		Object before = list.getAdapter();
		((EditText) main.findViewById(R.id.search_edit)).setText(keyword);
		main.findViewById(R.id.icon_search).performClick();
		// A blank keyword only raises a toast and sets no new adapter, so waiting for one would
		// time out after 15 seconds.
		if (!keyword.trim().isEmpty()) {
			Service.waitFor(() -> list.getAdapter() != before);
		}
		return list;
	}

	@Test
	public void keywordListsMatchingIssuesAndATapOpensTheCover() {
		ListView list = search("咖啡");
		// "咖啡" matches two issues; tapping row 1 must pass that issue's magazine id and issue name
		// as extras to BookCoverActivity.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("城市生活", title(list, 1));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent cover = shadowOf(app).getNextStartedActivity();
		assertEquals(BookCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals("1101", cover.getStringExtra("magazineid"));
		assertEquals("2012年第1期", cover.getStringExtra("sourcenum"));
	}

	@Test
	public void emptyKeywordToastsAndNoHitShowsTheNoResultText() {
		ListView list = search("财经");
		assertEquals(3, list.getAdapter().getCount());
		TextView noResult = main.findViewById(R.id.no_result);
		assertEquals(View.GONE, noResult.getVisibility());

		search("  ");
		assertEquals("您搜索内容为空", ShadowToast.getTextOfLatestToast());

		list = search("无此刊物");
		// A search with no hit still leaves one row in the adapter, while the no-result text turns
		// visible and quotes the keyword.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, noResult.getVisibility());
		assertEquals("未能找到关于 无此刊物 的内容", noResult.getText().toString());
	}
}
