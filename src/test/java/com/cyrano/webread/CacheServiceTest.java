/*
 * Checks CacheService alone: an answer is read back under its key, and a second answer cached
 * under the same key replaces the first. refreshDownloadFlag marks one magazine and article pair
 * as downloaded and leaves other pairs unmarked. Reading download_info directly shows that marking
 * the same pair twice still leaves one row.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	@Test
	public void keepsAnAnswerUnderItsKeyReplacesItAndMarksADownloadOnce() {
		Application app = RuntimeEnvironment.getApplication();
		CacheService cache = CacheService.getInstance(app);
		String key = "http://api.magapp.example/service/service?act=get.article.class{\"num\":\"10\"}";

		// A key that was never cached reads back as null.
		assertNull(cache.qryCache(key));
		cache.cache(key, "{\"result\":[]}");
		assertEquals("{\"result\":[]}", cache.qryCache(key));
		cache.cache(key, "{\"result\":[{\"catid\":\"1\"}]}");
		assertEquals("{\"result\":[{\"catid\":\"1\"}]}", cache.qryCache(key));

		assertFalse(cache.hasDownloaded("1101", "1001"));
		cache.refreshDownloadFlag("1101", "1001");
		// Called twice so the row count below can show that the second call adds no duplicate.
		cache.refreshDownloadFlag("1101", "1001");
		assertTrue(cache.hasDownloaded("1101", "1001"));
		assertFalse(cache.hasDownloaded("1101", "1002"));
		Cursor rows = DatabaseHelper.getDbHelperInstance(app).getReadableDatabase()
				.rawQuery("select * from download_info where magazineid=?", new String[] { "1101" });
		assertEquals(1, rows.getCount());
		rows.close();
	}
}
