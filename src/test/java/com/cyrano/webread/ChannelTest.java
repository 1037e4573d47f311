/*
 * Opens MainActivity with its home list loaded. Its tab_channel button shows a popup grid of
 * categories, and picking one switches the content area to that category's magazines. start resets
 * Constants.FRONTCURRENTPAGE and waits for the home list. openMenu taps the channel tab, idles the
 * main looper and returns the popup's two-column grid. The tests check that a picked category
 * survives a rotation, that a tap opens the cover, and that the popup waits for the categories.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrano.webread.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/** The channel menu, a category's grid, a tap opens the cover. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private GridView openMenu() {
		main.findViewById(R.id.tab_channel).performClick();
		// The popup is shown only after the main looper runs the tab's queued work.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		GridView grid = menu.getContentView().findViewById(R.id.channel_grid);
		assertEquals(2, grid.getNumColumns());
		return grid;
	}

	private static String name(GridView grid, int position) {
		// Each menu cell is itself a TextView, so its text is the category name or empty for
		// padding.
		return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
	}

	private void start() {
		Service.start();
		// The static page value carries over between tests, so it is reset to "0" before the
		// activity is built.
		Constants.FRONTCURRENTPAGE = "0";
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		main = controller.get();
		ListView home = main.findViewById(R.id.listview);
		// The home list must hold more than one row before the channel menu is opened.
		Service.waitFor(() -> home.getAdapter().getCount() > 1);
	}

	@Test
	public void pickedCategoryShowsItsMagazinesAndATapOpensTheCover() {
		start();
		GridView menu = openMenu();
		assertEquals("科技", name(menu, 1));
		// Picking 科技 at position 1 closes the popup and loads that category's grid into the
		// content area.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

		Service.waitFor(() -> main.findViewById(R.id.gridView) != null
				&& ((GridView) main.findViewById(R.id.gridView)).getAdapter() != null);
		GridView shelf = main.findViewById(R.id.gridView);
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned); // MainActivity handles the turn itself
		assertSame(main, controller.get());
		// The same activity and the same grid instance must remain, so the rotation rebuilt
		// nothing.
		assertSame(shelf, main.findViewById(R.id.gridView));
		assertEquals("科技", ((TextView) main.findViewById(R.id.channel_name)).getText().toString());
		// The 科技 category holds one magazine, 2101, whose catalogid is its first two digits, "21".
		assertEquals(1, shelf.getAdapter().getCount());
		shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.imageView).performClick();
		Intent cover = shadowOf(app).getNextStartedActivity();
		assertEquals(BookCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals("2101", cover.getStringExtra("magazineid"));
		assertEquals("21", cover.getStringExtra("catalogid"));
		controller.recreate(); // as after the process was ended: the channel page is rebuilt, then the home page opens
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomePageFragment);
	}

	@Test
	public void aChannelTapBeforeTheCategoriesArriveOpensTheMenuWhenTheyDo() {
		Service.start();
		// Held before MainActivity is built, so the categories have not arrived when the channel
		// tab is tapped and no popup can be shown yet.
		CountDownLatch hold = Service.holdRequests();
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		main.findViewById(R.id.tab_channel).performClick();
		assertNull(shadowOf(app).getLatestPopupWindow());
		hold.countDown();
		// Once the latch opens the menu shows without another tap, with its four cells.
		Service.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
		assertEquals(4, shadowOf(app).getLatestPopupWindow().getContentView().<GridView>findViewById(R.id.channel_grid).getAdapter().getCount());
	}

	@Test
	public void oddCountIsPaddedOnceAndThePaddingCellOnlyDismisses() {
		start();
		GridView menu = openMenu();
		// Three categories are padded to four cells for the two columns, and the last cell,
		// position 3, is empty.
		assertEquals(4, menu.getAdapter().getCount());
		assertEquals("", name(menu, 3));
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		// Tapping the padding cell only dismisses the menu, so the home fragment stays in the
		// container.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomePageFragment);
		// Opening the menu a second time still gives four cells, not a second pad.
		assertEquals(4, openMenu().getAdapter().getCount());
	}
}
