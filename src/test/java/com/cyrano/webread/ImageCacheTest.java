package com.cyrano.webread;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17 (shared/JOBS.md): loaded covers and ads are kept as files and shown when a load fails. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CacheService cache = CacheService.getInstants(app);
	private MainActivity main;

	private GridView openChannel(int position) {
		main.findViewById(R.id.tab_channel).performClick();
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
		assertNull(cache.getImageInCache("images_cover_red.png"));
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		ListView home = main.findViewById(R.id.listview);
		Service.waitFor(() -> cache.getImageInCache("images_cover_red.png") != null
				&& cache.getImageInCache("images_ad_teal.png") != null);
		ImageView cover = home.getAdapter().getView(1, null, home).findViewById(R.id.cover);
		assertNotNull(cover.getDrawable());

		openChannel(1);
		Service.waitFor(() -> cache.getImageInCache("images_cover_blue.png") != null);
		System.setProperty("http.proxyPort", "9");
		try {
			GridView shelf = openChannel(1);
			ImageView blue = shelf.getChildAt(0).findViewById(R.id.imageView);
			Service.waitFor(() -> blue.getDrawable() != null);
		} finally {
			Service.start();
		}
	}
}
