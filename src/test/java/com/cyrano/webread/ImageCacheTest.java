/*
 * Robolectric tests showing that images loaded for home covers, carousel ads and channel shelves
 * are kept as files by CacheService, named from their paths as the names checked here show
 * (images/cover_red.png becomes images_cover_red.png). They also show that kept images are read
 * back when a later load fails. The second test covers view reuse: a row or carousel page rebound
 * to another issue must show that issue's kept image, even when the earlier load finishes
 * afterwards. openChannel opens the channel popup, picks a position and returns the shelf grid
 * once it has children; main must be set before it is called.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.utils.Constants;
import com.cyrano.webread.view.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Loaded covers and ads are kept as files and shown when a load fails. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CacheService cache = CacheService.getInstance(app);
	/**
	 * Set by each test before openChannel, which reads it.
	 */
	private MainActivity main;

	private GridView openChannel(int position) {
		main.findViewById(R.id.tab_channel).performClick();
		// Idling the main looper lets the popup appear before the shadow application is asked for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		GridView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.channel_grid);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		Service.waitFor(() -> main.findViewById(R.id.gridView) != null
				&& ((GridView) main.findViewById(R.id.gridView)).getChildCount() > 0);
		return main.findViewById(R.id.gridView);
	}

	@Test
	public void loadedImagesAreKeptAndShownWhenALoadFails() {
		Service.start();
		Constants.FRONTCURRENTPAGE = "0";
		// Nothing is kept before the home page opens, so the later non-null result shows that the
		// load wrote it.
		assertNull(cache.getImageInCache("images_cover_red.png"));
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ListView home = main.findViewById(R.id.listview);
		Service.waitFor(() -> cache.getImageInCache("images_cover_red.png") != null
				&& cache.getImageInCache("images_ad_teal.png") != null);
		ImageView cover = home.getAdapter().getView(1, null, home).findViewById(R.id.cover);
		assertNotNull(cover.getDrawable());

		openChannel(1);
		Service.waitFor(() -> cache.getImageInCache("images_cover_blue.png") != null);
		// Setting the proxy port makes the shelf's loads fail, yet the blue cover kept earlier
		// still gets a drawable; the finally block calls Service.start again even if the wait
		// fails.
		System.setProperty("http.proxyPort", "9");
		try {
			GridView shelf = openChannel(1);
			ImageView blue = shelf.getChildAt(0).findViewById(R.id.imageView);
			Service.waitFor(() -> blue.getDrawable() != null);
		} finally {
			Service.start();
		}
	}

	@Test
	public void aReusedRowOrAdShowsItsOwnKeptImageNotTheLoadItHadBefore() {
		Service.start();
		Constants.FRONTCURRENTPAGE = "0";
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ListView home = main.findViewById(R.id.listview);
		ViewFlow flow = main.findViewById(R.id.viewflow);
		Service.waitFor(() -> home.getAdapter().getCount() == 6 && flow.getChildCount() == 1);
		// Selecting 2001 builds the second ad page, so the yellow ad is loaded and kept too.
		flow.setSelection(2001);
		home.getAdapter().getView(2, null, home);
		Service.waitFor(() -> cache.getImageInCache("images_cover_red.png") != null && cache.getImageInCache("images_cover_orange.png") != null
				&& cache.getImageInCache("images_ad_teal.png") != null && cache.getImageInCache("images_ad_yellow.png") != null);
		// The pixel at (1, 1) identifies each image later, both in views and in kept files.
		int orange = cache.getImageInCache("images_cover_orange.png").getPixel(1, 1);
		int yellow = cache.getImageInCache("images_ad_yellow.png").getPixel(1, 1);
		// Deleting red and teal makes the next requests for them real loads that are still running
		// when the views are reused.
		app.deleteFile("images_cover_red.png");
		app.deleteFile("images_ad_teal.png");
		View row = home.getAdapter().getView(1, null, home); // red starts loading
		home.getAdapter().getView(2, row, home); // the row is reused for the kept orange cover
		flow.setSelection(2000); // teal starts loading
		flow.setSelection(2001); // the page is reused for the kept yellow ad
		home.getAdapter().getView(1, null, home); // later loads of the same images mark when the first are done
		((Adapter) ReflectionHelpers.getField(flow, "adapter")).getView(2000, null, flow);
		Service.waitFor(() -> cache.getImageInCache("images_cover_red.png") != null && cache.getImageInCache("images_ad_teal.png") != null);
		// The reused row and ad page show orange and yellow, not the red and teal loads that
		// finished later, and the kept orange and yellow files were not overwritten.
		assertEquals(orange, pixel(row.findViewById(R.id.cover)));
		assertEquals(yellow, pixel(flow.getChildAt(0).findViewById(R.id.imageView)));
		assertEquals(orange, cache.getImageInCache("images_cover_orange.png").getPixel(1, 1));
		assertEquals(yellow, cache.getImageInCache("images_ad_yellow.png").getPixel(1, 1));
	}

	/**
	 * Samples the same point, (1, 1), that was read from the kept bitmaps.
	 */
	private static int pixel(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(1, 1);
	}
}
