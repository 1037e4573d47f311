/*
 * Drives the change-password screen end to end against the stub server. A user registered through
 * Service.loginAs opens MainActivity on the account tab and taps the change-password row, and
 * ResetPasswordActivity is then built from the intent that tap started. The test submits three
 * invalid forms, whose toasts are read at once, and a wrong old password, whose toast appears only
 * after the network reply. A valid change must then return to the account tab, and the new
 * password must log in through NetService.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.cyrano.webread.net.NetService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password — field checks, repeat, wrong old password, success. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void changesThePasswordFromTheAccountTab() throws Exception {
		Service.loginAs("resetuser1");
		Intent intent = new Intent(app, MainActivity.class).putExtra("tab", "account");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.findViewById(R.id.change_password_layout).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The toast for a blank old password is read straight after the click with no waiting, so
		// this check and the two after it produce their toasts synchronously.
		assertEquals("请输入原始密码", submit(reset, " ", "secret9", "secret9"));
		assertEquals("请输入新密码", submit(reset, "secret1", " ", "secret9"));
		assertEquals("重复密码错误", submit(reset, "secret1", "secret9", "secret8"));
		// loginAs registered the user with "secret1", so "secret0" is wrong; that answer comes
		// from the server, so the toast is awaited rather than taken from submit.
		submit(reset, "secret0", "secret9", "secret9");
		Service.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

		submit(reset, "secret1", "secret9", "secret9");
		Service.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("account", next.getStringExtra("tab"));
		JSONObject[] reply = new JSONObject[1];
		// Logging in with the new password proves the server kept the change; the one-element
		// array lets the callback lambda hand its reply back to the test thread.
		new NetService(app).userLogin("resetuser1", "secret9", (type, json, array) -> reply[0] = json);
		Service.waitFor(() -> reply[0] != null);
		assertEquals("resetuser1", reply[0].getJSONObject("result").getString("user_name"));
	}

	/** Fills the three fields, taps submit and returns the latest toast. */
	private static String submit(ResetPasswordActivity reset, String old, String password, String repeat) {
		((EditText) reset.findViewById(R.id.oldpassword_edit)).setText(old);
		((EditText) reset.findViewById(R.id.newpassword_edit)).setText(password);
		((EditText) reset.findViewById(R.id.repassword_edit)).setText(repeat);
		reset.findViewById(R.id.changePassword).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
