/*
 * Shows the comments for one magazine or one article and lets the user post a new one with a star
 * rating. The launching intent picks the target: commentType 0 means a magazine keyed by
 * magazineid, and any other value means an article keyed by itemid. Every network call branches
 * the same way on it. onCreate builds the views, loads the list once and wires the buttons. A
 * successful post reloads the list and sets hasCommented, which is handed back to the caller as
 * the activity result.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.adapter.CommentAdapter;
import com.cyrano.webread.model.Comment;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

	/**
	 * Read again for "userid" and "username" on every request rather than cached, so each call
	 * uses whatever is stored at that moment.
	 */
	SharedPreferences userinfo;
	private ListView listview;
	private CommentAdapter adapter;
	private List<Comment> list;
	private TextView goback, magazine_name_view,point_view;
	private TextView send;
	private RatingBar rating_bar;
	private EditText commentinfo;
	private String point, content;
	InputMethodManager imm;
	private NetService netService;
	private int commentType;
	private String magazineid, itemid;
	String magazinename;
	/**
	 * Starts false and turns true only after the server accepts a post; the 返回 button copies it
	 * into the result intent.
	 */
	private boolean hasCommented = false;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Runs on every pause, so leaving by the back key gets the same left-to-right slide as the
		// 返回 button.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// An empty "userid" means nobody is logged in, and it is still sent.
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		initView();
		refreshData();
		initHandler();
	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		netService = new NetService(getApplicationContext());
		// A missing extra defaults to 0, so a caller that omits commentType gets the magazine
		// branch.
		commentType = getIntent().getIntExtra("commentType", 0);
		magazineid = getIntent().getStringExtra("magazineid");
		magazinename = getIntent().getStringExtra("magazinename");
		itemid = getIntent().getStringExtra("itemid");
		listview = (ListView) findViewById(R.id.listview);
		View headView = getLayoutInflater().inflate(
				R.layout.header_view_comment, null);
		// The header holds the rating bar, the text box and the magazine name. It is added before
		// setAdapter, which older ListView versions require, and isSelectable false keeps it from
		// being clicked as a row.
		listview.addHeaderView(headView, null, false);
		goback = (TextView) findViewById(R.id.goback);
		send = (TextView) findViewById(R.id.send);
		rating_bar = (RatingBar) headView.findViewById(R.id.rating_bar);
		commentinfo = (EditText) headView.findViewById(R.id.commentinfo);

		list = new ArrayList<Comment>();
		// Starts empty; refreshData later swaps in both a new list and a new adapter.
		adapter = new CommentAdapter(this, list);
		listview.setAdapter(adapter);

		magazine_name_view = (TextView) headView
				.findViewById(R.id.magazine_name);
		magazine_name_view.setText(magazinename);
		
		point_view =(TextView)headView.findViewById(R.id.point);
	}

	private void refreshData() {
		// Both branches parse the same {"result": [...]} reply into Comment objects. A reply
		// without "result" leaves the current list on screen, and a JSON or Gson parse failure is
		// rethrown as an unchecked exception rather than shown to the user.
		if (commentType == 0) {
			netService.getCommentMagazine(userinfo.getString("userid", ""),
					magazineid, new CallBackInterface() {
						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							if (jsonResult != null && jsonResult.has("result")) {
								GsonBuilder builder = new GsonBuilder();
								Gson gson = builder.disableHtmlEscaping()
										.create();
								try {
									list = gson
											.fromJson(
													jsonResult
															.getString("result"),
													new TypeToken<List<Comment>>() {
													}.getType());
								} catch (JsonSyntaxException e) {
									throw new RuntimeException(e);
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}
								// A fresh adapter is built because list now points at a new
								// object, and the old adapter still holds the previous one.
								adapter = new CommentAdapter(CommentActivity.this, list);
								listview.setAdapter(adapter);
							}
						}
					});
		} else {
			netService.getCommentArticle(userinfo.getString("userid", ""),
					itemid, new CallBackInterface() {
						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							if (jsonResult != null && jsonResult.has("result")) {

								GsonBuilder builder = new GsonBuilder();
								Gson gson = builder.disableHtmlEscaping()
										.create();
								try {
									list = gson
											.fromJson(
													jsonResult
															.getString("result"),
													new TypeToken<List<Comment>>() {
													}.getType());
								} catch (JsonSyntaxException e) {
									throw new RuntimeException(e);
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}

								adapter = new CommentAdapter(CommentActivity.this, list);
								listview.setAdapter(adapter);

							}
						}
					});
		}
	}

	private void submit() {
		imm.hideSoftInputFromWindow(commentinfo.getWindowToken(), 0);
		// The rating in stars is doubled and sent as a float string, e.g. 3.5 stars becomes "7.0".
		point = String.valueOf(rating_bar.getRating()*2);
		// Read before the box is cleared on the next line; an empty box is sent as an empty
		// string.
		content = commentinfo.getText().toString();
		commentinfo.setText("");
		if (commentType == 0) {
			netService.commentMagazine(userinfo.getString("userid", ""),
					userinfo.getString("username", ""), magazineid, content,
					point, new CallBackInterface() {
						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							try {
								if (jsonResult != null
										&& jsonResult.has("result")) {
									// Only the string "1" counts as success. Any other result
									// shows 评论失败 and leaves hasCommented and the list unchanged.
									if (jsonResult.getString("result").equals(
											"1")) {
										refreshData();
										// The flag goes back to the caller on exit, by 返回 or the
										// back key, so it knows a comment was added.
										hasCommented = true;
										setResult(RESULT_FIRST_USER, new Intent().putExtra("hasCommented", true));
									} else {
										ToastUtil.showMessage(
												CommentActivity.this, "评论失败",
												Toast.LENGTH_SHORT);
									}

								}
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}

						}
					});
		} else {
			netService.commentArticle(userinfo.getString("userid", ""),
					userinfo.getString("username", ""), itemid, content, point,
					new CallBackInterface() {
						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							try {
								if (jsonResult != null && jsonResult.has("result")) {
									if (jsonResult.getString("result").equals(
											"1")) {
										refreshData();
										hasCommented = true;
										setResult(RESULT_FIRST_USER, new Intent().putExtra("hasCommented", true));
									} else {
										ToastUtil.showMessage(
												CommentActivity.this, "评论失败",
												Toast.LENGTH_SHORT);
									}

								} else if (jsonResult != null) {
									ToastUtil.showMessage(CommentActivity.this,
											"未返回数据", Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}

						}
					});
		}

	}

	private void initHandler() {
		rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Shows the same doubled score that submit sends, as a whole number: 3.5 stars
				// shows 7. The int cast drops any fraction, so 3.25 stars would show 6.
				point_view.setText(String.valueOf((int)(rating*2)));
			}
		});
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (commentType == 0) {
					intent.setClass(CommentActivity.this,
							BookCoverActivity.class);
				} else {
					intent.setClass(CommentActivity.this, ArticleActivity.class);
				}
				// The class set above is never started; the intent only carries hasCommented back
				// with RESULT_FIRST_USER.
				intent.putExtra("hasCommented", hasCommented);
				setResult(RESULT_FIRST_USER, intent);
				CommentActivity.this.finish();
				CommentActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
}
