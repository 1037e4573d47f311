/*
 * Robolectric tests of LoginActivity: empty-field toasts, a wrong password, and a good login that
 * writes the userinfo preferences, checks the trial state and sends the user where the tab extra
 * says. registered creates the account through Service.loginAs and then clears userinfo, so each
 * test starts logged out with a known user. The trial result arrives after the redirect as a
 * toast, so tests wait on it separately.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login — field checks, wrong password, userinfo, trial state, redirect. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preference file the app writes on login; the tests read login_flag, userid, username and
	 * email from it.
	 */
	private final SharedPreferences userinfo = app.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);

	@Test
	public void logsInFromTheBookshelfTabAndGoesBackThere() {
		String userId = registered("loginuser1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		main.findViewById(R.id.tab_bookshelf).performClick();
		// Logged out, the bookshelf tab starts LoginActivity, and that intent is what gets built
		// here.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.login_btn).performClick();
		// Checks run name first, then password, and each empty field stops the login with its own
		// toast.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.username_edit)).setText("loginuser1");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.password_edit)).setText("secret2");
		login.findViewById(R.id.login_btn).performClick();
		Service.waitFor(() -> "用户名或密码错误!".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves login_flag false.
		assertFalse(userinfo.getBoolean("login_flag", false));

		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		Service.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The tab extra that led to login is passed back, so MainActivity reopens on the
		// bookshelf.
		assertEquals("bookshelf", next.getStringExtra("tab"));
		assertTrue(login.isFinishing());
		assertEquals(userId, userinfo.getString("userid", null));
		assertEquals("loginuser1", userinfo.getString("username", null));
		assertEquals("loginuser1@example.com", userinfo.getString("email", null));
		assertTrue(userinfo.getBoolean("login_flag", false));
		// With no trial granted, the trial-ended toast follows the login.
		Service.waitFor(() -> "您的免费试用期已结束，本文暂不能阅读".equals(ShadowToast.getTextOfLatestToast()));
		MainActivity shelf = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(shelf.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BookSelfFragment);
	}

	@Test
	public void redirectFollowsTheTabExtraAndAGrantedTrialShowsNoToast() {
		// The trial is granted, so no trial-ended toast is expected in any round.
		Service.start().grantTrial(registered("loginuser2"));
		String[] tabs = { "bookcover", "article", null, "other" };
		for (String tab : tabs) {
			Intent intent = new Intent(app, LoginActivity.class);
			if (tab != null) {
				intent.putExtra("tab", tab);
			}
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
			((EditText) login.findViewById(R.id.username_edit)).setText("loginuser2");
			((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
			login.findViewById(R.id.login_btn).performClick();
			Service.waitFor(login::isFinishing);
			Intent next = shadowOf(app).getNextStartedActivity();
			// For bookcover and article the login only finishes and starts nothing; a missing or
			// unknown tab leads to MainActivity on the account tab.
			if ("bookcover".equals(tab) || "article".equals(tab)) {
				assertNull(next);
			} else {
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				assertEquals("account", next.getStringExtra("tab"));
			}
		}
		// AsyncTasks run in turn: once this is answered, every trial reply was handled
		Service.loginAs("loginuser3");
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** A user the service knows, logged out here. */
	private String registered(String name) {
		String userId = Service.loginAs(name);
		// commit writes synchronously, so the logout is complete before an activity reads
		// userinfo.
		userinfo.edit().clear().commit();
		return userId;
	}
}
