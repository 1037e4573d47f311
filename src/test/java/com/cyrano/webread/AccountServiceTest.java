/*
 * Registers an account and logs in with the same password, expecting the same user_id back. It
 * then logs in with another password and expects success "false". Each step waits for its callback
 * before the next one starts.
 */
package com.cyrano.webread;

import static org.junit.Assert.assertEquals;

import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
	private JSONObject reply;

	/**
	 * Clears reply before each request, so waitFor sees the new answer rather than the previous
	 * step's.
	 */
	private CallBackInterface keep() {
		reply = null;
		return (type, jsonResult, jsonArray) -> reply = jsonResult;
	}

	@Test
	public void registersThenLogsInWithThatPasswordAndIsRefusedWithAnother() throws Exception {
		Service.start();
		NetService net = new NetService(RuntimeEnvironment.getApplication());

		net.userRegister("reader01", "secret1", "reader01@example.com", keep());
		Service.waitFor(() -> reply != null);
		// The register reply's result holds the new user_id that the first login is compared
		// against.
		JSONObject user = reply.getJSONObject("result");
		assertEquals("true", user.getString("success"));

		net.userLogin("reader01", "secret1", keep());
		Service.waitFor(() -> reply != null);
		assertEquals(user.getString("user_id"), reply.getJSONObject("result").getString("user_id"));

		net.userLogin("reader01", "secret2", keep());
		Service.waitFor(() -> reply != null);
		assertEquals("false", reply.getJSONObject("result").getString("success"));
	}
}
