/*
 * Collects a username and password and sends them to NetService.userLogin. When the reply's
 * result.success is anything but "false", the result object is parsed with Gson into a User, and
 * its id, name and email are saved with login_flag=true in the private "userinfo" preferences;
 * MainActivity checks that flag and OldPeriodicalActivity reads the saved user id. A free-use
 * status check is then started without waiting for it. Where the screen goes next depends on the
 * "tab" extra it was started with: it reopens MainActivity on the bookshelf or account tab, or it
 * finishes and returns to the caller. Other controls go back, open registration, or open a web
 * page for password reset.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.model.User;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Activity
 * 
 */
public class LoginActivity extends Activity {

	EditText username_edit;
	EditText password_edit;
	RelativeLayout regist_layout;
	RelativeLayout reset_password_layout;
	TextView login_btn;
	TextView goback;


	/**
	 * Caption shown beside the password field, set from HTML in initView.
	 */
	TextView password_textview;

	/**
	 * Created in initView with the application context and used by every request this screen
	 * makes, including the nested free-use check.
	 */
	NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		// initView must run first because initHandler attaches listeners to the views it looks up,
		// which would otherwise still be null.
		initView();
		initHandler();
	}

	private void initView() {
		goback = (TextView) findViewById(R.id.goback);

		regist_layout = (RelativeLayout) findViewById(R.id.regist_layout);
		reset_password_layout = (RelativeLayout) findViewById(R.id.reset_password_layout);
		login_btn = (TextView) findViewById(R.id.login_btn);
		password_textview = (TextView) findViewById(R.id.password_textview);
		// Html.fromHtml collapses runs of ordinary spaces, so &nbsp; entities are needed to keep
		// the gap between the two characters of this label.
		password_textview.setText(Html.fromHtml("密&nbsp;&nbsp;码"));
		username_edit = (EditText) findViewById(R.id.username_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);

		netService = new NetService(getApplicationContext());
	}

	private void initHandler() {
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
				// The left-to-right slide reverses the in_from_right/out_to_left transition this
				// app uses when moving forward.
				LoginActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		regist_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegistActivity.class);
				// This activity is not finished, so backing out of registration returns to the
				// login form.
				startActivity(intent);
				LoginActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		reset_password_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 在浏览器中打开网站以找回密码
				Uri uri = Uri.parse("http://www.reader.example");
				// ACTION_VIEW lets the system choose an app that can show the web address.
				LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
						uri));
			}
		});

		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty field is rejected, so a value made of spaces is still
				// sent.
				if (username_edit.getText().toString().equals("")) {
					ToastUtil.showMessage(LoginActivity.this, "请输入用户名",
							Toast.LENGTH_SHORT);
				} else if (password_edit.getText().toString().equals("")) {
					ToastUtil.showMessage(LoginActivity.this, "请输入密码",
							Toast.LENGTH_SHORT);
				} else {
					netService.userLogin(
							username_edit.getText().toString(), password_edit
									.getText().toString(),
							new CallBackInterface() {

								@Override
								public void onSuccess(int responseType,
										JSONObject jsonResult,
										JSONArray jsonArray) {
									try {
										// success is compared as a string, so any value other than
										// "false", such as "true" or "1", counts as a login. A
										// missing result or success field throws a JSONException,
										// which is rethrown below.
										if (jsonResult != null
												&& !jsonResult
														.getJSONObject("result")
														.getString("success")
														.equals("false")) {
											Gson gson = new GsonBuilder()
													.disableHtmlEscaping()
													.create();
											// The "result" object is parsed again from its string
											// form, so its keys must match the fields of User.
											User user = gson.fromJson(
													jsonResult
															.getString("result"),
													User.class);
											SharedPreferences userinfo = getSharedPreferences(
													"userinfo",
													Activity.MODE_PRIVATE);
											// commit() writes synchronously before the navigation
											// below, so MainActivity reads login_flag as true when
											// it checks it.
											userinfo.edit()
													.putString("userid",
															user.getUser_id())
													.putString("username",
															user.getUser_name())
													.putString("email",
															user.getEmail())
													.putBoolean("login_flag",
															true).commit();

											// 查看用户免费使用状态
											netService.checkIsFree(
													user.getUser_id(),
													new CallBackInterface() {

														@Override
														public void onSuccess(
																int responseType,
																JSONObject jsonResult,
																JSONArray jsonArray) {
															try {
																// A null reply skips the check silently, with no
																// message to the user.
																if (jsonResult != null) {
																	if (jsonResult
																			.getJSONObject(
																					"result")
																			.getString(
																					"state_code")
																			.equals("1")) {
																		// 用户仍处于免费使用状态
																	} else {
																		// 用户已过试看限制
																		ToastUtil
																				.showMessage(
																						LoginActivity.this,
																						jsonResult
																								.getJSONObject(
																										"result")
																								.getString(
																										"state_message"),
																						Toast.LENGTH_SHORT);
																	}

																}
															} catch (JSONException e) {
																// A missing result, state_code or state_message
																// field ends in an unchecked exception.
																throw new RuntimeException();
															}
														}
													});

											// 根据来源页面决定登录后的跳转
											Intent intent = new Intent();
											// MainActivity sends "bookshelf" or "account" when it
											// redirects here. Callers that send "bookcover" or
											// "article" are just finished so the user returns to
											// their page. Navigation goes ahead without waiting
											// for the free-use reply.
											if (getIntent().hasExtra("tab")
													&& getIntent()
															.getStringExtra(
																	"tab")
															.equals("bookshelf")) {
												// MainActivity reads this extra in onCreate and
												// opens the bookshelf fragment with that tab
												// selected.
												intent.putExtra("tab",
														"bookshelf");
												intent.setClass(
														LoginActivity.this,
														MainActivity.class);
												startActivity(intent);
												LoginActivity.this.finish();
												LoginActivity.this
														.overridePendingTransition(
																R.anim.in_from_right,
																R.anim.out_to_left);
											} else if (getIntent().hasExtra(
													"tab")
													&& getIntent()
															.getStringExtra(
																	"tab")
															.equals("bookcover")) {
												// Finishing returns to the activity below this one
												// on the back stack.
												LoginActivity.this.finish();
												LoginActivity.this
														.overridePendingTransition(
																R.anim.in_from_right,
																R.anim.out_to_left);
											} else if (getIntent().hasExtra(
													"tab")
													&& getIntent()
															.getStringExtra(
																	"tab")
															.equals("article")) {
												LoginActivity.this.finish();
												LoginActivity.this
														.overridePendingTransition(
																R.anim.in_from_right,
																R.anim.out_to_left);
											} else {
												// This is the default path, used for "account", for
												// any other value, and when no extra was given.
												intent.putExtra("tab", "account");
												intent.setClass(
														LoginActivity.this,
														MainActivity.class);
												startActivity(intent);
												LoginActivity.this.finish();
												LoginActivity.this
														.overridePendingTransition(
																R.anim.in_from_right,
																R.anim.out_to_left);
											}
										} else {
											// 返回“false”用户名或密码错误
											if (jsonResult != null)
												ToastUtil
														.showMessage(
																LoginActivity.this,
																"用户名或密码错误!",
																Toast.LENGTH_SHORT);
										}
									} catch (JSONException e) {
										// A reply without the expected result or success fields
										// ends in an unchecked exception.
										throw new RuntimeException(e);
									}
								}
							});

				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same reverse slide as the goback control.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call in onResume so the analytics library can
		// time this screen.
		MobclickAgent.onPause(LoginActivity.this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(LoginActivity.this);
	}

}
