/*
 * Robolectric tests of RegistActivity, reached from LoginActivity's regist_layout: the agreement
 * page, the ordered field checks, a sign-up that logs the user in and opens the account tab, and a
 * failure toast when the same form is sent again. fill sets every field, taps register and returns
 * the latest toast, so one call checks one case.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration — agreement page, check chain, login on success, failure toast. */
@RunWith(RobolectricTestRunner.class)
public class RegistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registersFromTheLoginPageAndOpensTheAccountTab() {
		Service.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
		login.findViewById(R.id.regist_layout).performClick();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// redirect_text opens the agreement page, and its goback finishes it.
		regist.findViewById(R.id.redirect_text).performClick();
		Intent agreement = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistTextActivity.class.getName(), agreement.getComponent().getClassName());
		Activity text = Robolectric.buildActivity(RegistTextActivity.class, agreement).setup().get();
		text.findViewById(R.id.goback).performClick();
		assertTrue(text.isFinishing());

		// Valid data with the agreement ticked; the sign-up goes to the service, so the test waits
		// for the started activity.
		fill(regist, true, "reguser1", "reguser1@example.com", "secret1", "secret1");
		Service.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("account", next.getStringExtra("tab"));
		SharedPreferences userinfo = app.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		assertTrue(userinfo.getBoolean("login_flag", false));
		assertEquals("reguser1", userinfo.getString("username", null));
		assertEquals("reguser1@example.com", userinfo.getString("email", null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountFrament);

		// Sending the same, now registered name again fails with a toast and starts nothing.
		regist.findViewById(R.id.regist).performClick();
		Service.waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void checksRunInOrderAndStopAtTheFirstFault() {
		Service.start();
		RegistActivity r = Robolectric.buildActivity(RegistActivity.class, new Intent(app, RegistActivity.class)).setup().get();
		// Each case has exactly one fault after all the earlier checks pass, so the toasts show
		// the order: agreement, empty name, email and password (a single space counts as empty),
		// name characters, at most 20 (21 letters), at least 5 (4 letters), email format, repeated
		// password.
		assertEquals("您没有同意用户注册协议", fill(r, false, "reguser2", "ab@cd.cn", "pw1", "pw1"));
		assertEquals("请输入用户名", fill(r, true, " ", "ab@cd.cn", "pw1", "pw1"));
		assertEquals("请输入邮箱", fill(r, true, "reguser2", " ", "pw1", "pw1"));
		assertEquals("请输入密码", fill(r, true, "reguser2", "ab@cd.cn", " ", "pw1"));
		assertEquals("请输入正确的用户名（汉字、字母、数字）", fill(r, true, "reg-user", "ab@cd.cn", "pw1", "pw1"));
		assertEquals("用户名长度不能超过20个字符", fill(r, true, "abcdefghijklmnopqrstu", "ab@cd.cn", "pw1", "pw1"));
		assertEquals("用户名长度不能少于5个字符", fill(r, true, "abcd", "ab@cd.cn", "pw1", "pw1"));
		assertEquals("请输入正确邮箱地址", fill(r, true, "reguser2", "ab@cd", "pw1", "pw1"));
		assertEquals("重复密码错误", fill(r, true, "reguser2", "ab@cd.cn", "pw1", "pw2"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Both bounds are inclusive: 5 letters pass the minimum of 5 with the flag false, and 20
		// letters pass the maximum of 20 with the flag true.
		assertTrue(r.validateStrByLength("abcde", 5, false));
		assertTrue(r.validateStrByLength("abcdefghijklmnopqrst", 20, true));
	}

	/** Fills the form, taps 注册 and returns the latest toast. */
	private static String fill(RegistActivity r, boolean agree, String name, String email, String pw, String repeat) {
		((CheckBox) r.findViewById(R.id.registinfo_check)).setChecked(agree);
		((EditText) r.findViewById(R.id.username_edit)).setText(name);
		((EditText) r.findViewById(R.id.email_edit)).setText(email);
		((EditText) r.findViewById(R.id.password_edit)).setText(pw);
		((EditText) r.findViewById(R.id.repassword_edit)).setText(repeat);
		// The local checks toast at once, so the toast can be read right after the click; the
		// service sign-up does not, which is why that caller waits.
		r.findViewById(R.id.regist).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
