/*
 * Shows the welcome layout, waits two seconds on a background thread, then asks the server for a
 * list of version strings. If any listed version is higher than Constants.VERSION, it shows an
 * update dialog that cannot be dismissed with back. Otherwise it opens a first-run page once,
 * tracked by a shared-preferences key, and the main screen on every later launch. A response
 * without "result" goes straight to the main screen.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面Activity
 */
public class WelcomeActivity extends Activity {
	/**
	 * Created in onCreate and used only from the callback started in onPostExecute.
	 */
	private NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		netService = new NetService(this);
		// The version request starts only after the two-second delay, when onPostExecute runs on
		// the UI thread.
		new InitTask().execute();
	}

	/**
	 * 异步取初始化Task
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Sleeping off the UI thread keeps the welcome layout drawn and responsive; an
			// interruption is rethrown unchecked.
			try {
				// 睡两秒钟
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			netService.getVersion(new CallBackInterface() {
				public void onSuccess(int responseType, JSONObject jsonResult,
						JSONArray jsonArray) {
					// 用户已离开欢迎页时不再弹窗或跳转
					if (isFinishing()) {
						return;
					}
					if (jsonResult != null && jsonResult.has("result")) {
						try {
							JSONArray array = jsonResult
									.getJSONArray("result");
							if (array.length() > 0) {
								// Keeps a running maximum so each entry is compared with the
								// highest seen so far. With VERSION 1.0 and ["1.2","0.9","1.5"],
								// 1.2 sets the flag, 0.9 is skipped and 1.5 raises the maximum
								// again. Entries must be numeric strings, or the cast or parse
								// throws.
								double version = Constants.VERSION;
								for (int i = 0; i < array.length(); i++) {
									if (version < Double.parseDouble((String) array.get(i))) {
										Constants.UPDATE_FLAGE = true;
										version = Double.parseDouble((String) array.get(i));
									}
								}
								
							}
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
						if (Constants.UPDATE_FLAGE) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									WelcomeActivity.this);
							builder.setTitle("发现新版本,不更新将无法继续使用，确认更新?");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							// Not cancelable, so the user must choose update or cancel.
							builder.setCancelable(false);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											builder.create().cancel();
											Uri uri = Uri
													.parse(Constants.APKURL);
											// Opens the package link with a view intent and closes
											// the welcome screen.
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													uri));
											finish();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											builder.create().cancel();
											// Declining the update closes the welcome screen
											// without opening any other screen.
											finish();
										}
									});
							builder.create().show();
						} else {
							// A missing "init" key marks the first launch. It is written before
							// navigating, so the first-run page appears only once.
							SharedPreferences flage = getSharedPreferences("initflage_prefername", MODE_PRIVATE);
							if(!flage.contains("init")){
								flage.edit().putBoolean("init", true).commit();
								
								Intent intent = new Intent()
								.setClass(WelcomeActivity.this, InitPageActivity.class);
								// The transition override comes after startActivity so it animates
								// the screen being opened.
								finish();
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}else{
								Intent intent = new Intent()
								.setClass(WelcomeActivity.this, MainActivity.class);
								finish();
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
							
						}
					} else {
						// When the response is null or lacks "result", the update check is skipped
						// and the first-run page is bypassed.
						Intent intent = new Intent()
								.setClass(WelcomeActivity.this, MainActivity.class);
						finish();
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume call so the analytics library can track the visible session.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
