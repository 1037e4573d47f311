/*
 * Uses reflection to check that each int field of R's nested classes, except styleable, that the
 * resources resolve by name maps back to the same type and entry name. It then requires the number
 * of such fields to equal the number of entries pinned in public.xml.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Every screen finds its views and resources through R: R's ids match the compiled resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyResourceTheAppDefinesHasRsIdAndName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute index fields and arrays, not resource ids, so its fields
			// are not checked.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				if (field.getType() == int.class
						&& res.getIdentifier(field.getName(), type.getSimpleName(), "com.cyrano.webread") != 0) {
					String where = type.getSimpleName() + "/" + field.getName();
					int id = field.getInt(null);
					assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(where, field.getName(), res.getResourceEntryName(id));
					checked++;
				}
			}
		}
		String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		// Splitting on "<public " gives one more piece than there are entries, hence the minus
		// one.
		assertEquals(pins.split("<public ").length - 1, checked);
	}
}
