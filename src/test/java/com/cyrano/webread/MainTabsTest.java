/*
 * Robolectric tests of MainActivity's bottom tabs. Each tab click replaces the fragment in
 * R.id.container and selects its tab view, and the channel tab opens a popup grid whose item opens
 * ChannelFragment. Back asks before finishing, and bookshelf and account start LoginActivity when
 * logged out. The tab extra picks the first fragment shown. setUp calls Service.start before each
 * test, open builds the activity with an optional tab extra, and shown reads the fragment in the
 * container.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.cyrano.webread.db.CacheService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main tabs swap fragments into R.id.container; login-gated tabs; back. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Service.start();
	}

	@Test
	public void tabsSwapTheContainerAndBackAsksBeforeLeaving() {
		Service.loginAs("tabsuser1");
		MainActivity main = open(null);
		assertTrue(shown(main) instanceof HomePageFragment);
		int[] tabs = { R.id.tab_search, R.id.tab_bookshelf, R.id.tab_account, R.id.tab_index };
		// Same order as tabs: index i holds the fragment expected after clicking tabs[i].
		Class<?>[] fragments = { SearchFragment.class, BookSelfFragment.class, AccountFrament.class, HomePageFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			Class<?> fragment = fragments[i];
			main.findViewById(tabs[i]).performClick();
			// The fragment swap can land after the click returns, so the check waits rather than
			// asserting at once.
			Service.waitFor(() -> fragment.isInstance(shown(main)));
			assertTrue(main.findViewById(tabs[i]).isSelected());
		}

		String categories = "http://api.magapp.example/service/service?act=get.article.class{\"num\":\"10\"}";
		// The channel popup is opened only after the categories answer is kept and the main looper
		// is idle.
		Service.waitFor(() -> CacheService.getInstance(app).qryCache(categories) != null);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.tab_channel).performClick();
		GridView menu = (GridView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.channel_grid);
		// Taps grid position 1 with id 1 and no view.
		menu.performItemClick(null, 1, 1);
		Service.waitFor(() -> shown(main) instanceof ChannelFragment);
		assertTrue(main.findViewById(R.id.tab_channel).isSelected());

		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗?", shadowOf(dialog).getTitle().toString());
		// The negative button only closes the dialog; the activity keeps running until the
		// positive button is tapped on a second back press.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Service.waitFor(() -> !dialog.isShowing());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Service.waitFor(main::isFinishing);
	}

	@Test
	public void gatedTabsAskForLoginAndTheTabExtraOpensBookshelfOrAccount() {
		MainActivity main = open(null);
		main.findViewById(R.id.tab_bookshelf).performClick();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("bookshelf", login.getStringExtra("tab"));
		main.findViewById(R.id.tab_account).performClick();
		assertEquals("account", shadowOf(app).getNextStartedActivity().getStringExtra("tab"));
		// Logged out, neither gated tab changes the container, and the index tab stays selected.
		assertTrue(shown(main) instanceof HomePageFragment);
		assertTrue(main.findViewById(R.id.tab_index).isSelected());

		Service.loginAs("tabsuser2");
		assertTrue(shown(open("bookshelf")) instanceof BookSelfFragment);
		MainActivity account = open("account");
		assertTrue(shown(account) instanceof AccountFrament);
		assertTrue(account.findViewById(R.id.tab_account).isSelected());
		// A "search" extra is not honoured: the home fragment is shown.
		assertTrue(shown(open("search")) instanceof HomePageFragment);
	}

	private MainActivity open(String tab) {
		Intent intent = new Intent(app, MainActivity.class);
		if (tab != null) {
			intent.putExtra("tab", tab);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
