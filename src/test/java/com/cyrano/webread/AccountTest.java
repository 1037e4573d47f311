/*
 * Logs in as a fixed user and records two shares and one comment through NetService. It then opens
 * the account tab of MainActivity and checks the counts, name, email and version shown. It also
 * checks that each action starts the expected screen and that logout clears the stored login.
 */
package com.cyrano.webread;

import static com.cyrano.webread.Service.next;
import static com.cyrano.webread.Service.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrano.webread.net.NetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account page — user, counts, version; change password, change account, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheUserAndItsCountsAndLeadsToItsActions() {
		String userId = Service.loginAs("acctuser1");
		NetService net = new NetService(app);
		// Only the comment's callback sets done, so waiting on it assumes the two earlier requests
		// finished first.
		boolean[] done = new boolean[1];
		net.shareMagazineDo("1101", userId, (type, json, array) -> { });
		net.shareMagazineDo("3101", userId, (type, json, array) -> { });
		net.commentMagazine(userId, "acctuser1", "1101", "好看", "4", (type, json, array) -> done[0] = true);
		Service.waitFor(() -> done[0]);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		main.findViewById(R.id.tab_account).performClick();
		// share_count may not exist until the tab's content is built, so the wait checks for the
		// view before reading its text.
		Service.waitFor(() -> main.findViewById(R.id.share_count) != null && "2".equals(text(main, R.id.share_count)));
		assertEquals("1", text(main, R.id.comment_count));
		assertEquals("acctuser1", text(main, R.id.username));
		assertEquals("acctuser1@example.com", text(main, R.id.email));
		// This matches Constants.VERSION_STR.
		assertEquals("1.0", text(main, R.id.version_text));

		main.findViewById(R.id.change_password_layout).performClick();
		assertEquals(ResetPasswordActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.change_account_layout).performClick();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull(login.getStringExtra("tab"));

		main.findViewById(R.id.cancel).performClick();
		// Logout restarts MainActivity.
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		// Defaults of true and null show the values were written: logout stores false and empty
		// strings rather than removing the keys.
		SharedPreferences userinfo = app.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		assertFalse(userinfo.getBoolean("login_flag", true));
		assertEquals("", userinfo.getString("userid", null));
		assertEquals("", userinfo.getString("username", null));
	}
}
