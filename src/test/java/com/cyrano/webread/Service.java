package com.cyrano.webread;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.webread.net.NetService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.MagazineServer;

/** Starts stubs/server once, points the JVM's proxy setting at it, and waits for the app's replies. */
final class Service {
	private static MagazineServer server;

	static synchronized MagazineServer start() {
		try {
			if (server == null) {
				server = MagazineServer.start();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/**
	 * Registers a new user on the server through NetService and keeps it in the "userinfo"
	 * preferences as LoginActivity does; returns its user_id.
	 */
	static String loginAs(String userName) {
		start();
		Context app = RuntimeEnvironment.getApplication();
		final JSONObject[] reply = new JSONObject[1];
		new NetService(app).userRegister(userName, "secret1", userName + "@example.com",
				(type, jsonResult, jsonArray) -> reply[0] = jsonResult);
		waitFor(() -> reply[0] != null);
		try {
			String userId = reply[0].getJSONObject("result").getString("user_id");
			app.getSharedPreferences("userinfo", Activity.MODE_PRIVATE).edit()
					.putString("userid", userId).putString("username", userName)
					.putString("email", userName + "@example.com").putBoolean("login_flag", true).commit();
			return userId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	static void waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					fail("timed out waiting for the app");
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the tasks NetService queued so far, and those they queue, have run. */
	static void settle() {
		AsyncTask<Void, Void, Void> mark = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		waitFor(() -> mark.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Keeps the app's requests queued (its AsyncTasks run one after another) until the latch is released. */
	static CountDownLatch holdRequests() {
		CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					hold.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return null;
			}
		}.execute();
		return hold;
	}

	/** The next activity the app started, or null. */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The title of a magazine row of a list. */
	static String title(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.title);
	}

	private Service() {
	}
}
