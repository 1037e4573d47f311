/*
 * Shows one magazine's cover page: a header with name, issue count, rating, counters and cover
 * image, above a list of article titles. Each onResume starts three independent requests: magazine
 * details, the article list and, when logged in, the user's subscribe and favorite status.
 * Viewable articles (is_view "1") are collected into idList for the reader screen, and the others
 * are greyed and open a login prompt. Subscribe and favorite success merge this magazine into
 * cached list responses, and the download button fetches every viewable article's detail. The
 * callbacks share list, idList, canShowCount and resultMagazine, so the cache updates rely on the
 * details response having set resultMagazine first.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.adapter.ArticleTitleAdapter;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Article;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.model.MagazineState;
import com.cyrano.webread.model.Param;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import greendroid.widget.AsyncImageView;
import greendroid.widget.AsyncImageView.OnImageViewLoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCoverActivity extends Activity {
	/**
	 * Read from the intent extras on every resume and passed to Integer.valueOf, so it must be a
	 * decimal integer string or the requests throw NumberFormatException.
	 */
	private String magazineid;
	private String catid;
	private String sourcenum;
	private TextView history_book;
	private ListView listview;
	/**
	 * Starts as the intent extra and is overwritten by the details response. The status request is
	 * sent before that asynchronous response, so it uses whatever value is held at that moment.
	 */
	private String catalogid;
	private TextView goback;
	private ImageView home;
	private TextView comment;
	private TextView share;
	private TextView subscribe;
	private TextView favorite;
	private TextView book_name_view;
	private TextView period_count;
	private TextView sourcenum_view;
	private TextView favorite_count_view;
	private TextView share_count_view;
	private TextView click_count_view;
	private TextView rating_score_view;
	private RatingBar seeking;
	private AsyncImageView coverpic;

	private RelativeLayout history_menu;
	/**
	 * One map per viewable article, in list order, rebuilt on each article-list response. It is
	 * passed whole to ArticleActivity together with the index of the tapped article.
	 */
	private ArrayList<Map<String, String>> idList = new ArrayList<Map<String, String>>();
	private PopupWindow popupWindow;
	private LinearLayout layout;
	/**
	 * Relative path of the cover image. With every slash replaced by an underscore it becomes the
	 * image cache key, for example "a/b.jpg" becomes "a_b.jpg".
	 */
	String coverurl = "";
	/**
	 * Set from the status response. "0" means not subscribed; any other value relabels the button
	 * as already subscribed.
	 */
	private String subScribflag;
	private String collectflag;
	private String commentflag;
	SharedPreferences userinfo;
	private ImageView downloading;
	private TextView downloadInfo;
	private CacheService cacheService;
	/**
	 * Number of article-detail responses received during the current download, reset to 0 on each
	 * tap of the download button.
	 */
	int cachIndex = 0;
	/**
	 * Number of viewable articles in the latest article-list response, reset to 0 before that
	 * request is sent. The download completes when cachIndex reaches this count minus one.
	 */
	int canShowCount = 0;
	/**
	 * Set when an article-detail response of the current download fails.
	 */
	boolean downloadFailed = false;
	/**
	 * Backing list of the adapter. It is cleared and refilled in place so the adapter keeps the
	 * same reference and notifyDataSetChanged is enough to refresh the view.
	 */
	List<Article> list;
	ArticleTitleAdapter adapter;
	/**
	 * initView must run before initHandler because the listeners are attached to views looked up
	 * there. Data is loaded in onResume instead, so that it refreshes on every return to this
	 * screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcover);
		userinfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		initView();
		initHandler();
	}

	// 初始化界面
	private void initView() {
		list = new ArrayList<Article>();
		netService = new NetService(getApplicationContext());
		// title
		book_name_view = (TextView) findViewById(R.id.book_name_view);
		// content
		listview = (ListView) findViewById(R.id.listview);
		// top
		goback = (TextView) findViewById(R.id.goback);
		home = (ImageView) findViewById(R.id.home);
		// bottom
		comment = (TextView) findViewById(R.id.comment);
		share = (TextView) findViewById(R.id.share);
		subscribe = (TextView) findViewById(R.id.subscribe);
		favorite = (TextView) findViewById(R.id.favorite);

		// listview添加头部视图
		View headView = getLayoutInflater().inflate(
				R.layout.header_view_bookcover, null);
		// The header is added before setAdapter, which older platform versions require. It takes
		// list position 0, so item positions are one ahead of indices into list.
		listview.addHeaderView(headView);
		history_book = (TextView) headView.findViewById(R.id.history_book);
		period_count = (TextView) headView.findViewById(R.id.period_count);
		downloading = (ImageView) headView.findViewById(R.id.download);
		// 已下载提示
		downloadInfo = (TextView) headView.findViewById(R.id.downloadInfo);
		sourcenum_view = (TextView) headView.findViewById(R.id.sourcenum_view);
		favorite_count_view = (TextView) headView
				.findViewById(R.id.favorite_count_view);
		share_count_view = (TextView) headView
				.findViewById(R.id.share_count_view);
		click_count_view = (TextView) headView
				.findViewById(R.id.click_count_view);
		rating_score_view = (TextView) headView
				.findViewById(R.id.rating_score_view);
		coverpic = (AsyncImageView) headView.findViewById(R.id.coverpic);
		seeking = (RatingBar) headView.findViewById(R.id.seeking);
		// Disabled so the bar only displays the score and cannot be changed by touch.
		seeking.setEnabled(false);
		history_menu = (RelativeLayout) headView
				.findViewById(R.id.history_menu);

		// 适配器
		adapter = new ArticleTitleAdapter(this, list);
		listview.setAdapter(adapter);

		// One dialog serves both the list loading and the download; its message is swapped to the
		// download text and then restored afterwards.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中...");
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume on every resume, so coming back from login or commenting
		// re-fetches the details, the article list and the login-dependent status.
		initData();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 初始化数据
	private void initData() {
		magazineid = getIntent().getStringExtra("magazineid");
		catalogid = getIntent().getStringExtra("catalogid");
		sourcenum = getIntent().getStringExtra("sourcenum");
		catid = getIntent().getStringExtra("catid");

		// Both indicators are hidden first, then one is shown. The download state is keyed by
		// magazine id and user id, and the user id is "" when nobody is logged in.
		downloading.setVisibility(View.GONE);
		downloadInfo.setVisibility(View.GONE);
		cacheService = CacheService.getInstance(getApplicationContext());
		if (cacheService.hasDownloaded(magazineid,
				userinfo.getString("userid", ""))) {
			downloadInfo.setVisibility(View.VISIBLE);
			downloading.setVisibility(View.GONE);
		} else {
			downloadInfo.setVisibility(View.GONE);
			downloading.setVisibility(View.VISIBLE);
		}

		// Throws NumberFormatException here if magazineid is null or not numeric. The response
		// fills the header and sets resultMagazine, which the later cache updates read.
		netService.getMagazineSubject(Integer.valueOf(magazineid),
				new CallBackInterface() {

					@Override
					public void onSuccess(int responseType,
							JSONObject jsonResult, JSONArray jsonArray) {
						try {
							if (jsonResult != null) {
								if (jsonResult.has("result")) {
									Gson gson = new GsonBuilder()
											.disableHtmlEscaping().create();
									resultMagazine = gson.fromJson(
											jsonResult.getString("result"),
											Magazine.class);
									// Names longer than 8 characters are drawn at 15dip so they
									// fit in the title bar.
									if (resultMagazine.getMagazinename()
											.length() > 8) {
										book_name_view.setTextSize(
												TypedValue.COMPLEX_UNIT_DIP, 15);
									}
									book_name_view.setText(resultMagazine
											.getMagazinename());
									period_count.setText("共"
											+ resultMagazine
													.getMagazine_item_count()
											+ "期");
									seeking.setRating((int) Math
											.floor(Float
													.valueOf(resultMagazine
															.getPoints())) / 2.0f);
									sourcenum_view.setText(resultMagazine
											.getSourcenum());
									favorite_count_view.setText(resultMagazine
											.getFavorite_count() + "次");
									share_count_view.setText(resultMagazine
											.getShare_count() + "次");
									click_count_view.setText(resultMagazine
											.getClick_count() + "次");
									rating_score_view.setText((int) Math
											.floor(Float.valueOf(resultMagazine
													.getPoints())) + "分");
									// Replaces the intent value. History, subscribe and favorite
									// read this field later.
									catalogid = resultMagazine.getCatalogid();

									// 杂志封面
									coverurl = resultMagazine.getImage();
									// A cached bitmap is used first, and only on a cache miss is
									// the image loaded from the server address joined with the
									// relative path.
									if (coverurl != null
											&& !coverurl.equals("")) {
										Bitmap bitmap = CacheService
												.getInstance(
														getApplicationContext())
												.getImageInCache(
														coverurl.replaceAll(
																"\\/", "_"));
										if (bitmap != null) {
											coverpic.setImageBitmap(bitmap);
										} else {
											coverpic.setUrl("http://203.0.113.10/supersite/"
													+ coverurl);
										}
									}
									// A successful load stores the bitmap under the same
									// underscore key, and a failed load falls back to any cached
									// copy. The listener is set after setUrl, so a load that ends
									// before this point is not cached.
									coverpic.setOnImageViewLoadListener(new OnImageViewLoadListener() {
										@Override
										public void onLoadingStarted(
												AsyncImageView imageView) {

										}

										@Override
										public void onLoadingEnded(
												AsyncImageView imageView,
												Bitmap bitmap) {
											CacheService
													.getInstance(
															getApplicationContext())
													.imageCache(
															coverurl
																	.replaceAll(
																			"\\/",
																			"_"),
															bitmap);
										}

										@Override
										public void onLoadingFailed(
												AsyncImageView imageView,
												Throwable e) {
											Bitmap bitmap = CacheService
													.getInstance(
															getApplicationContext())
													.getImageInCache(
															coverurl
																	.replaceAll(
																			"\\/",
																			"_"));
											if (bitmap != null) {
												imageView
														.setImageBitmap(bitmap);
											}
										}
									});
									// Called only after resultMagazine is assigned above, because
									// the read-history merge copies fields from it.
									updateReadArticleCache();
								}
							}
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}
				});

		// 期刊列表
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Reset before the request so that the response counts viewable articles from zero.
		canShowCount = 0;
		netService.getArticlesOfMagazine(Integer.valueOf(magazineid),
				userinfo.getString("userid", ""), new CallBackInterface() {

					@Override
					public void onSuccess(int responseType,
							JSONObject jsonResult, JSONArray jsonArray) {
						if (jsonResult != null) {
								if (jsonResult.has("result")) {
								    // Both collections are emptied on each response so that
								    // repeated resumes do not append duplicates.
								    idList.clear();
								    list.clear();
									Gson gson = new GsonBuilder()
											.disableHtmlEscaping().create();
									try {
										// On a parse error the exception is only logged and the
										// list stays empty, so the screen shows no articles and
										// canShowCount stays 0.
										list.addAll(gson.fromJson(
												jsonResult.getString("result"),
												new TypeToken<List<Article>>() {
												}.getType()));
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// Non-viewable subjects are wrapped in grey font markup and
									// get no idList entry. Viewable ones are counted and mapped,
									// so idList.size() always equals canShowCount after this loop.
									for (int i = 0; i < list.size(); i++) {
										if (!list.get(i).getIs_view()
												.equals("1")) {
											list.get(i)
													.setSubject(
															"<font color=\"#A4A0A0\">"
																	+ list
																			.get(i)
																			.getSubject()
																	+ "</font>");
										} else {
											canShowCount++;
											Map<String, String> map = new HashMap<String, String>();
											map.put("itemid", list.get(i)
													.getItemid());
											// The title is whatever the header text holds when
											// this response is handled.
											map.put("title", book_name_view
													.getText().toString());
											map.put("picid", list.get(i)
													.getPicid());
											map.put("magazineid", magazineid);
											map.put("article_title", list
													.get(i).getSubject());
											map.put("sourceHao", sourcenum);
											idList.add(map);
										}
									}
									adapter.notifyDataSetChanged();
									// The download indicators are set again after the list loads,
									// with the same rule as at the start of initData.
									if (cacheService.hasDownloaded(magazineid,
											userinfo.getString("userid", ""))) {
										downloadInfo
												.setVisibility(View.VISIBLE);
										downloading.setVisibility(View.GONE);
									} else {
										downloadInfo.setVisibility(View.GONE);
										downloading
												.setVisibility(View.VISIBLE);
									}
								}
						}
						// Hidden on every response, including a null result or one without
						// "result", so the screen is never left locked by the non-cancelable
						// dialog.
						progressDialog.hide();
					}
				});

		// 登录后获取杂志状态
		if (userinfo.getBoolean("login_flag", false)) {
			netService.getStatusMagazine(userinfo.getString("userid", ""),
					magazineid, catalogid, new CallBackInterface() {

						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							if (jsonResult != null) {
								if (jsonResult.has("result")) {
									try {
										Gson gson = new GsonBuilder()
												.disableHtmlEscaping().create();
										MagazineState magazineState = gson
												.fromJson(
														jsonResult
																.getString("result"),
														MagazineState.class);
										collectflag = magazineState
												.getIs_favorite();
										subScribflag = magazineState
												.getIs_subcrite();
										if (!subScribflag.equals("0")) {
											subscribe.setText("已订阅");
										}
										if (!collectflag.equals("0")) {
											favorite.setText("已收藏");
										}
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							}
						}
					});
		}
	}

	// 缓存阅读记录
	private void updateReadArticleCache() {
		// Runs only when a user id is stored. It fetches the user's read-log list and appends this
		// magazine unless an entry with the same catalogid and item_id exists. The list is then
		// written back into the response and stored under a key made of the endpoint URL plus the
		// serialized Param, so a lookup finds it only with a key built the same way.
		if (!userinfo.getString("userid", "").equals("")) {
			netService.getReadedArticle(userinfo.getString("userid", ""),
					new CallBackInterface() {

						@Override
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							try {
								// A result of the literal string "false" is treated as having no
								// read log, and nothing is cached.
								if (jsonResult != null
										&& jsonResult.has("result")
										&& !jsonResult.getString("result")
												.equals("false")) {
									Gson gson = new GsonBuilder()
											.disableHtmlEscaping().create();
									try {
										List<Magazine> readedlist = gson
												.fromJson(jsonResult
														.getString("result"),
														new TypeToken<List<Magazine>>() {
														}.getType());
										Magazine magazine = new Magazine();
										magazine.setItem_id(resultMagazine
												.getMagitemid());
										magazine.setCatalogid(resultMagazine
												.getCatalogid());
										magazine.setImage(resultMagazine
												.getImage());
										magazine.setItem_name(resultMagazine
												.getMagazinename());

										boolean isExist = false;
										for (int i = 0; i < readedlist.size(); i++) {
											if (magazine.getCatalogid().equals(
													readedlist.get(i)
															.getCatalogid())
													&& magazine.getItem_id()
															.equals(readedlist
																	.get(i)
																	.getItem_id())) {
												isExist = true;
											}
										}
										if (!isExist) {
											readedlist.add(magazine);

										}
										// Result is replaced by the list serialized to a JSON
										// string, not by a JSON array.
										jsonResult.put("result",
												gson.toJson(readedlist));
										// 接口
										Param param = new Param();
										param.setUser_id(userinfo.getString(
												"userid", ""));
										param.setRecentlyread_type("1");
										String interfaceurl = "http://api.magapp.example/service/service?act=get.item.readlog.list";
										String jsonParam = gson.toJson(param);
										String key = interfaceurl + jsonParam;
										CacheService.getInstance(
												getApplicationContext()).cache(
												key, jsonResult.toString());
									} catch (JsonSyntaxException e) {
										throw new RuntimeException(e);
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	private NetService netService;
	private ProgressDialog progressDialog;
	private Magazine resultMagazine;

	// 监听
	private void initHandler() {
		// 下载杂志
		downloading.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// cachIndex counts responses as they arrive, in any order, not the requests sent.
				// With 5 viewable articles (canShowCount 5), the fifth response, at cachIndex 4,
				// closes the dialog and marks the magazine as downloaded. With no viewable article
				// loaded no response would come, so nothing starts.
				if (canShowCount == 0) {
					return;
				}
				// Both values are reset per download so that a failure from an earlier download
				// does not block this one.
				cachIndex = 0;
				downloadFailed = false;
				progressDialog.setMessage("下载中...");
				progressDialog.show();
				for (int i = 0; i < list.size(); i++) {
					// Only viewable articles are requested, which matches canShowCount as long as
					// the list has not been reloaded since.
					if (list.get(i).getIs_view().equals("1")) {
						netService.getArticleDetail(userinfo.getString(
								"userid", ""), list.get(i).getItemid(),
								new CallBackInterface() {

									@Override
									public void onSuccess(int responseType,
											JSONObject jsonResult,
											JSONArray jsonArray) {
										if (jsonResult != null && !downloadFailed) {
											Log.v("中邮阅读", "缓存" + cachIndex);
											if (cachIndex == canShowCount - 1) {
												progressDialog.dismiss();
												downloadInfo
														.setVisibility(View.VISIBLE);
												downloading
														.setVisibility(View.GONE);
												progressDialog.setMessage("数据加载中...");
												cacheService
														.refreshDownloadFlag(
																magazineid,
																userinfo.getString(
																		"userid",
																		""));
											}
										} else {
											// A failed response always closes the dialog, but the
											// failure toast appears only when it is the last
											// expected response. After a failure every later
											// response comes here, so the last one shows the toast
											// and the magazine is not marked as downloaded.
											downloadFailed = true;
											if (cachIndex == canShowCount - 1) {
												ToastUtil
														.showMessage(
																BookCoverActivity.this,
																"下载失败,网络异常，请检查网络连接!",
																Toast.LENGTH_SHORT);
											}
											progressDialog.dismiss();
											progressDialog.setMessage("数据加载中...");
										}
										// Incremented after the check, so each response compares
										// the count of responses before it against canShowCount -
										// 1.
										cachIndex++;
									}
								});
					}
				}
			}
		});
		// 条目
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 头部视图不对应任何文章
				if (position < 1) {
					return;
				}
				// position - 1 maps the list row back to its index in list, skipping the header.
				if (list.get(position - 1).getIs_view().equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("itemid", list.get(position - 1).getItemid());
					intent.putExtra("magazinename", book_name_view.getText()
							.toString());
					intent.putExtra("magazineid", magazineid);
					intent.putExtra("sourceHao", sourcenum);
					intent.putExtra("article_title", list.get(position - 1)
							.getSubject());
					intent.putExtra("idList", idList);
					// idList holds only the viewable articles, so its index counts those before
					// this one.
					int currentIndex = 0;
					// For example, tapping position 4 gives list index 3; if indices 0 and 2 are
					// viewable, currentIndex is 2, the index of this article in idList.
					for (int i = 0; i < position - 1; i++) {
						if (list.get(i).getIs_view().equals("1")) {
							currentIndex++;
						}
					}
					intent.putExtra("currentIndex", currentIndex);
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					intent.setClass(BookCoverActivity.this, ArticleActivity.class);
					startActivity(intent);
					BookCoverActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} else {
					// For a non-viewable article the dialog title is the server's state_message,
					// and the positive button opens the login screen.
					final Builder builder = new AlertDialog.Builder(
							BookCoverActivity.this);
					builder.setTitle(list.get(position - 1).getState_message());
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("去登录",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(BookCoverActivity.this,
											LoginActivity.class);
									startActivity(intent);
									BookCoverActivity.this
											.overridePendingTransition(
													R.anim.in_from_right,
													R.anim.out_to_left);
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									builder.create().cancel();
								}
							});
					builder.create().show();
				}
			}
		});
		// 分享
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-in users get the share channel popup; everyone else is sent to login with
				// tab "bookcover".
				if (userinfo.getBoolean("login_flag", false)) {
					showChannelMenu(v);
				} else {
					// 未登录
					Intent intent = new Intent();
					intent.putExtra("tab", "bookcover");
					intent.setClass(BookCoverActivity.this, LoginActivity.class);
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					startActivity(intent);
					BookCoverActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}

		});
		// 评论
		comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				comment();
			}
		});

		// 订阅
		subscribe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				subscribe();
			}
		});

		// 收藏
		favorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				favorite();
			}
		});
		// 返回
		goback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BookCoverActivity.this.finish();
				BookCoverActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// 主页按钮
		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookCoverActivity.this, MainActivity.class);
				startActivity(intent);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				BookCoverActivity.this.finish();
				BookCoverActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		history_menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This test only works because the subject callback writes the count as "共" + count
				// + "期", so a one-issue magazine reads exactly "共1期". Changing that format silently
				// lets single-issue magazines open the back-issue screen.
				if (!period_count.getText().equals("共1期")) {
					Intent intent = new Intent();
					intent.putExtra("catalogid", catalogid);
					intent.putExtra("catid", catid);
					intent.putExtra("managzinename", book_name_view.getText()
							.toString());
					intent.setClass(BookCoverActivity.this,
							OldPeriodicalActivity.class);
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					startActivity(intent);
					BookCoverActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} else {
					ToastUtil.showMessage(BookCoverActivity.this, "只有这一期", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	// 杂志订阅
	private void subscribe() {
		if (userinfo.getBoolean("login_flag", false)) {
			// A label starting with "已" means already subscribed; the label itself is then shown
			// as a toast and no request is made.
			if (!subscribe.getText().toString().trim().startsWith("已")) {
				netService.subscribeMagazine(
						userinfo.getString("userid", ""), magazineid, catalogid,
						new CallBackInterface() {
							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								try {
									if (jsonResult != null) {
										// A result of "0" means the subscription failed. Any other
										// value relabels the button and merges this magazine into
										// the cached subscription list.
										if (!jsonResult.getString("result")
												.equals("0")) {
											subscribe.setText("已订阅");
											updateFavoriteCache("subscribe");
										} else {
											ToastUtil.showMessage(
													BookCoverActivity.this,
													"订阅失败", Toast.LENGTH_SHORT);
										}
									}
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}
							}
						});
			} else {
				ToastUtil.showMessage(this, subscribe.getText()
						.toString(), Toast.LENGTH_SHORT);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("tab", "bookcover");
			intent.setClass(BookCoverActivity.this, LoginActivity.class);
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			startActivity(intent);
			BookCoverActivity.this.overridePendingTransition(
					R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/*
	 * 杂志评论
	 */
	private void comment() {
		if (userinfo.getBoolean("login_flag", false)) {
			Intent intent = new Intent();
			// commentType 0 with an empty itemid comments on the magazine as a whole rather than
			// on an article.
			intent.putExtra("commentType", 0);
			intent.putExtra("magazineid", magazineid);
			intent.putExtra("magazinename", book_name_view.getText().toString());
			intent.putExtra("itemid", "");
			intent.setClass(BookCoverActivity.this, CommentActivity.class);
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			// Request code 1; the returned result can relabel the comment button in
			// onActivityResult.
			startActivityForResult(intent, 1);
			BookCoverActivity.this.overridePendingTransition(
					R.anim.in_from_right, R.anim.out_to_left);
		} else {
			// 未登录
			Intent intent = new Intent();
			intent.putExtra("tab", "bookcover");
			intent.setClass(BookCoverActivity.this, LoginActivity.class);
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			startActivity(intent);
			BookCoverActivity.this.overridePendingTransition(
					R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/*
	 * 分享
	 */
	private void share(int id) {
		// Ids 0 to 3 each open one share channel in a browser with encoded text made of the
		// magazine name, the source number and a site link. An id outside 0 to 3 opens nothing but
		// still records a share below.
		if (id == 2) {// 开心
			Uri uri = Uri
					.parse("http://www.kaixin001.com/rest/records.php?style=11&content="
							+ Uri.encode("＃中邮阅读＃ "
							+ book_name_view.getText().toString()
							+ " "
							+ sourcenum_view.getText().toString()
							+ " http://www.magazine-portal.example"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		if (id == 3) {// 腾讯
			Uri uri = Uri
					.parse("http://share.v.t.qq.com/index.php?c=share&a=index&title="
							+ Uri.encode("＃中邮阅读＃ "
							+ book_name_view.getText().toString()
							+ " "
							+ sourcenum_view.getText().toString()
							+ " http://www.magazine-portal.example"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (id == 1) {
			Uri uri = Uri
					.parse("http://widget.renren.com/dialog/share?resourceUrl=http://www.magazine-portal.example"
							+ "&srcUrl=&pic=&description="
							+ Uri.encode("＃中邮阅读＃ "
							+ book_name_view.getText().toString()
							+ " "
							+ sourcenum_view.getText().toString()
							+ " http://www.magazine-portal.example"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		if (id == 0) {
			Uri uri = Uri
					.parse("http://v.t.sina.com.cn/share/share.php?appkey=YOUR_SINA_APP_KEY&title="
							+ Uri.encode("＃中邮阅读＃ "
							+ book_name_view.getText().toString()
							+ " "
							+ sourcenum_view.getText().toString()
							+ " http://www.magazine-portal.example"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		// 分享统计
		netService.shareMagazineDo(magazineid,
				userinfo.getString("userid", ""), new CallBackInterface() {
					@Override
					public void onSuccess(int responseType,
							JSONObject jsonResult, JSONArray jsonArray) {
						if (jsonResult != null) {
							try {
								if (jsonResult.has("result")
										&& jsonResult.getString("result")
												.equals("true")) {
									netService.shareMagazine(
											userinfo.getString("userid", ""),
											magazineid, new CallBackInterface() {
												@Override
												public void onSuccess(
														int responseType,
														JSONObject jsonResult,
														JSONArray jsonArray) {
													Log.v("WEBREAD", "分享");
												}
											});
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/*
	 * 杂志收藏
	 */
	private void favorite() {
		if (userinfo.getBoolean("login_flag", false)) {
			// The same "已" label check as subscribe decides whether the collect request is sent.
			if (!favorite.getText().toString().trim().startsWith("已")) {
				netService.collectMagazine(userinfo.getString("userid", ""),
						magazineid, book_name_view.getText().toString(),
						sourcenum_view.getText().toString(), coverurl,
						catalogid, catid, new CallBackInterface() {
							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								try {
									if (jsonResult != null) {
										// On success, besides relabeling the button and updating
										// the favorites cache, an extra request records the
										// collection; its response is only logged.
										if (!jsonResult.getString("result")
												.equals("0")) {
											favorite.setText("已收藏");
											updateFavoriteCache("favorite");
											// 杂志收藏趋势
											netService.addCollectMagazine(
													userinfo.getString("userid",
															""), magazineid,
													new CallBackInterface() {
														@Override
														public void onSuccess(
																int responseType,
																JSONObject jsonResult,
																JSONArray jsonArray) {
															Log.v("WEBREAD",
																	"杂志收藏");
														}
													});
										} else {
											ToastUtil.showMessage(
													BookCoverActivity.this,
													"收藏失败", Toast.LENGTH_SHORT);
										}
									}
								} catch (JSONException e) {
									throw new RuntimeException(e);
								}
							}
						});
			} else {
				ToastUtil.showMessage(this, favorite.getText()
						.toString(), Toast.LENGTH_SHORT);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("tab", "bookcover");
			intent.setClass(BookCoverActivity.this, LoginActivity.class);
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			startActivity(intent);
			BookCoverActivity.this.overridePendingTransition(
					R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * Takes "favorite" or "subscribe" and does nothing for any other type or without a stored user
	 * id. It reads the server's list, appends this magazine built from resultMagazine unless the
	 * same catalogid and item_id already exist, and caches the result under the URL plus the
	 * serialized Param.
	 */
	public void updateFavoriteCache(String type) {
		if (!userinfo.getString("userid", "").equals("")) {
			if (type.equals("favorite")) {
				netService.getCollectMagazine(
						userinfo.getString("userid", ""),
						new CallBackInterface() {

							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								if (jsonResult != null
										&& jsonResult.has("result")) {

									Gson gson = new GsonBuilder()
											.disableHtmlEscaping().create();
									try {
										List<Magazine> favoritelist = gson
												.fromJson(
														jsonResult
																.getString("result"),
														new TypeToken<List<Magazine>>() {
														}.getType());
										Magazine magazine = new Magazine();
										magazine.setCatalogid(resultMagazine
												.getCatalogid());
										magazine.setCollectArticleflag(resultMagazine
												.getCollectArticleflag());
										magazine.setClass_id(resultMagazine
												.getClass_id());
										magazine.setVolume(resultMagazine
												.getSourcenum());
										magazine.setImage(resultMagazine
												.getImage());
										magazine.setItem_id(resultMagazine
												.getMagitemid());
										magazine.setCatalogid(resultMagazine
												.getCatalogid());
										magazine.setImage(resultMagazine
												.getImage());
										magazine.setItem_name(resultMagazine
												.getMagazinename());

										boolean isExist = false;
										for (int i = 0; i < favoritelist.size(); i++) {
											if (magazine.getCatalogid().equals(
													favoritelist.get(i)
															.getCatalogid())
													&& magazine.getItem_id()
															.equals(favoritelist
																	.get(i)
																	.getItem_id())) {
												isExist = true;
											}
										}
										if (!isExist) {
											favoritelist.add(magazine);

										}
										jsonResult.put("result",
												gson.toJson(favoritelist));
										// 接口
										Param param = new Param();
										param.setUser_id(userinfo.getString(
												"userid", ""));
										// The Param fields are part of the cache key, so this type
										// value must match the one used when the same list is
										// requested.
										param.setFavorite_type("2");
										String interfaceurl = "http://api.magapp.example/service/service?act=get.magazine.item.favorite.list";
										String jsonParam = gson.toJson(param);
										String key = interfaceurl + jsonParam;
										CacheService.getInstance(
												getApplicationContext()).cache(
												key, jsonResult.toString());
									} catch (JsonSyntaxException e) {
										throw new RuntimeException(e);
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							}
						});

			} else if (type.equals("subscribe")) {
				// The subscribe branch builds its entry from different Magazine fields than the
				// favorite branch, but uses the same duplicate test and caching steps.
				netService.getSubScribeMagazine(
						userinfo.getString("userid", ""),
						new CallBackInterface() {

							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								if (jsonResult != null
										&& jsonResult.has("result")) {
									Gson gson = new GsonBuilder()
											.disableHtmlEscaping().create();
									try {
										List<Magazine> list = gson
												.fromJson(
														jsonResult
																.getString("result"),
														new TypeToken<List<Magazine>>() {
														}.getType());
										Magazine magazine = new Magazine();
										magazine.setImage(resultMagazine
												.getImage());
										magazine.setSubcribe_id(resultMagazine
												.getSubcribe_id());
										magazine.setIs_update(resultMagazine
												.getIs_update());
										magazine.setItem_id(resultMagazine
												.getMagitemid());
										magazine.setCatalogid(resultMagazine
												.getCatalogid());
										magazine.setImage(resultMagazine
												.getImage());
										magazine.setMagazine_name(resultMagazine
												.getMagazinename());

										boolean isExist = false;
										for (int i = 0; i < list.size(); i++) {
											if (magazine.getCatalogid().equals(
													list.get(i).getCatalogid())
													&& magazine.getItem_id()
															.equals(list.get(i)
																	.getItem_id())) {
												isExist = true;
											}
										}
										if (!isExist) {
											list.add(magazine);

										}
										jsonResult.put("result",
												gson.toJson(list));
										// 接口
										Param param = new Param();
										param.setUser_id(userinfo.getString(
												"userid", ""));
										param.setSubcribe_type("1");
										String interfaceurl = "http://api.magapp.example/service/service?act=get.magazine.subcribe.list";
										String jsonParam = gson.toJson(param);
										String key = interfaceurl + jsonParam;
										CacheService.getInstance(
												getApplicationContext()).cache(
												key, jsonResult.toString());
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}

							}
						});
			}
		}
	}

	// 显示分享渠道
	private void showChannelMenu(View v) {
		// The popup and its layout are created once and reused. The share icons are looked up and
		// their listeners re-set each time the menu opens.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) layoutInflater.inflate(
					R.layout.share_menu, null);
			// Size is 350 by 120 pixels; the true argument makes the window focusable.
			popupWindow = new PopupWindow(layout, 350, 120, true);
		}
		ImageView share_sina = (ImageView) layout.findViewById(R.id.share_sina);
		ImageView share_kaixin = (ImageView) layout
				.findViewById(R.id.share_kaixin);
		ImageView share_renren = (ImageView) layout
				.findViewById(R.id.share_renren);
		ImageView share_qq = (ImageView) layout.findViewById(R.id.share_qq);

		// A background drawable is set so that outside touches can dismiss the popup on platform
		// versions that need one for this.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(v, 0, 5);
		// A touch on the popup content that is not handled by a child closes the menu, and the
		// touch is consumed.
		popupWindow.getContentView().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						popupWindow.setFocusable(false);
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						return true;
					}
				});
		// Each icon shares through its channel id and then closes the menu.
		share_sina.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share(0);
				popupWindow.setFocusable(false);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

			}
		});
		share_kaixin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share(2);
				popupWindow.setFocusable(false);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

			}
		});
		share_renren.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share(1);
				popupWindow.setFocusable(false);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

			}
		});
		share_qq.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share(3);
				popupWindow.setFocusable(false);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		BookCoverActivity.this.overridePendingTransition(R.anim.in_from_left,
				R.anim.out_to_right);
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed when the activity leaves the foreground so that it is not left
		// attached to a window that is going away.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER with hasCommented true is the only case that marks the magazine as
		// commented. Other results leave the label as it is.
		if (resultCode == RESULT_FIRST_USER
				&& data != null) {
			boolean hasCommented = data.getBooleanExtra("hasCommented", false);
			if (hasCommented) {
				comment.setText("已评论");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
