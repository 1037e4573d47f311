/*
 * Builds a ViewPagerAdapter over two WebViews and two article ids. It checks that instantiating
 * each page returns that page's own WebView and first loads the local article template. After the
 * article reply, the view must be in the pager and must be running loadData with that article's
 * subject, the style, the font and the display height.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.cyrano.webread.adapter.ViewPagerAdapter;
import com.cyrano.webread.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ViewPagerAdapter gives each page's WebView its article detail. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerAdapterTest {

	@Test
	public void eachPageLoadsItsOwnArticle() {
		Service.start();
		// The adapter reads these statics; STYLE 4 and FONT 1 appear as ",4,1," in the expected
		// URL tail.
		Constants.STYLE = 4;
		Constants.FONT = 1;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<View> views = Arrays.asList(new WebView(activity), new WebView(activity));
		List<Map<String, String>> data = new ArrayList<>();
		for (String id : new String[] { "110301", "210101" }) {
			Map<String, String> item = new HashMap<>();
			item.put("itemid", id);
			data.add(item);
		}
		ViewPager pager = new ViewPager(activity);
		ViewPagerAdapter adapter = new ViewPagerAdapter(activity, data, views, 4, 0);
		String tail = ",4,1," + activity.getWindowManager().getDefaultDisplay().getHeight() + ")";
		String[] subjects = { "城市夜跑指南", "手机电池为何越用越短" };
		for (int page = 0; page < 2; page++) {
			WebView web = (WebView) views.get(page);
			assertSame(web, adapter.instantiateItem((View) pager, page));
			assertEquals("file:///android_asset/article.html", shadowOf(web).getLastLoadedUrl());
			// The view joins the pager only after the detail request finishes, so the last loaded
			// URL is read after this wait.
			Service.waitFor(() -> web.getParent() == pager);
			String url = shadowOf(web).getLastLoadedUrl();
			// Passing url as the failure message shows the whole JavaScript call when the check
			// fails.
			assertTrue(url, url.startsWith("javascript:loadData({") && url.contains(subjects[page]) && url.endsWith(tail));
		}
	}
}
