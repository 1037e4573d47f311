/*
 * Home tab with a swipeable ad banner in the list header and a list of magazines below it,
 * switchable between a recommended set and a free set. Views are looked up through the host
 * activity in onActivityCreated. Every onResume calls initData, which fetches the ads and reloads
 * whichever set the shared static Constants.FRONTCURRENTPAGE names, so the chosen set survives
 * leaving and returning to the tab. The two list loaders clear and refill the same list the
 * adapter holds. Tapping a row logs a click, records reading history for a logged-in user and
 * opens the magazine's cover screen.
 */
package com.cyrano.webread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.webread.adapter.IndexListAdapter;
import com.cyrano.webread.adapter.PhotoSwipeAdapter;
import com.cyrano.webread.model.Advertisement;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;
import com.cyrano.webread.utils.GlobalUtil;
import com.cyrano.webread.view.CircleFlowIndicator;
import com.cyrano.webread.view.ViewFlow;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class HomePageFragment extends Fragment  implements AbsListView.OnScrollListener{
	private TextView recommend_text, free_text;// "最新推荐" "免费体验"
	private ListView listview;
	private List<Magazine> list;// 首页杂志数据
	private IndexListAdapter indexListAdapter;
	private List<Advertisement> advertisementList;// 轮播图
	private NetService netService;
	private PhotoSwipeAdapter photoSwipeAdapter;
	SharedPreferences userinfo;
	/**
	 * A single dialog is reused by both loaders. It is shown if not already showing, hidden when a
	 * reply arrives and cancelled in onDestroy.
	 */
	private ProgressDialog progressDialog;
	// 轮播图
	private ViewFlow viewFlow;
	CircleFlowIndicator indic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_main_tab_index, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initView looks up views through getActivity().findViewById, so it must run after the
		// fragment's layout is attached to the activity. That is why it runs here and not in
		// onCreateView.
		userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		netService = new NetService(getActivity().getApplicationContext());
		initView();
		initHandler();
		super.onActivityCreated(savedInstanceState);
	}

	private void initData() {
		netService.getAd(new CallBackInterface() {

			@Override
			public void onSuccess(int responseType, JSONObject jsonObject,
					JSONArray jsonArray) {
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.disableHtmlEscaping().create();
				// The banner is set up only when at least one ad came back and the fragment is
				// still attached; otherwise the ViewFlow keeps whatever adapter it already had.
				if (jsonObject != null && jsonObject.has("result")) {
					try {
						advertisementList = gson.fromJson(jsonObject
								.getString("result"),
								new TypeToken<List<Advertisement>>() {
								}.getType());
						if (advertisementList != null
								&& advertisementList.size() > 0) {
							if(getActivity()!=null){
								photoSwipeAdapter = new PhotoSwipeAdapter(
										getActivity(), advertisementList);

								viewFlow.setAdapter(photoSwipeAdapter,
										advertisementList.size());
								viewFlow.setFlowIndicator(indic);
								// The side buffer equals the ad count and the start position is a
								// multiple of it, e.g. 3 ads give a buffer of 3 and a start
								// position of 3000.
								viewFlow.setmSideBuffer(advertisementList.size());
								viewFlow.setTimeSpan(9000);
								viewFlow.setSelection(advertisementList.size() * 1000);
							}
						}

					} catch (JsonSyntaxException e) {
						throw new RuntimeException(e);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});

		// 按当前页请求数据
		if (Constants.FRONTCURRENTPAGE.equals("0")) {
			// "0" selects the recommended set; any other value, including the "1" written by
			// getFree, loads the free set.
			getTopics();
		} else {
			getFree();
		}

	}

	private void initView() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("数据加载中...");
		list = new ArrayList<Magazine>();
		listview = (ListView) getActivity().findViewById(R.id.listview);
		View headView = getActivity().getLayoutInflater().inflate(
				R.layout.header_view_index, null);
		// The header is not selectable, so the first magazine sits at position 1; the click
		// handler subtracts 1 for that reason.
		listview.addHeaderView(headView, null, false);

		indexListAdapter = new IndexListAdapter(getActivity(), list);
		listview.setAdapter(indexListAdapter);
		// 轮播图
		advertisementList = new ArrayList<Advertisement>();
		photoSwipeAdapter = new PhotoSwipeAdapter(getActivity(),
				advertisementList);

		viewFlow = (ViewFlow) headView.findViewById(R.id.viewflow);
		indic = (CircleFlowIndicator) headView.findViewById(R.id.viewflowindic);
		recommend_text = (TextView) headView.findViewById(R.id.recommend_text);

		free_text = (TextView) headView.findViewById(R.id.free_text);

		recommend_text.setText(Html.fromHtml("<u>" + "最新推荐" + "</u>"));
		free_text.setText(Html.fromHtml("<u>" + "免费体验" + "</u>"));

	}

	@Override
	public void onResume() {
		initData();
		// The timer restarts on each resume and is stopped in onPause, so the banner only
		// auto-flips while the tab is in the foreground.
		viewFlow.startAutoFlowTimer();
		super.onResume();
	}

	@Override
	public void onPause() {
		viewFlow.stopAutoFlowTimer();
		super.onPause();
	}

	/**
	 * 设置点击事件
	 */
	private void initHandler() {
		listview.setOnScrollListener(this);

		recommend_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTopics();
			}
		});

		free_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFree();

			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 1 maps to list index 0 because the header takes position 0. magitemid
				// must parse as an int here, or the tap throws NumberFormatException before the
				// cover screen opens.
				netService.addMagazineClick(Integer.parseInt(list
						.get(position - 1).getMagitemid()),
						new CallBackInterface() {

							@Override
							public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
								Log.v("WEBREAD","杂志点击");
							}
							});

				// Reading history is recorded only when a userid is stored, while the click count
				// and the navigation happen for every user.
				if (!userinfo.getString("userid", "").equals("")) {
				netService.readedArticle(
						userinfo.getString("userid", ""),
						list.get(position - 1).getMagitemid(), list.get(
								position - 1).getMagazinename(), list.get(
								position - 1).getSourcenum(), list.get(
								position - 1).getImage(), list.get(
								position - 1).getCatalogid(), list
								.get(position - 1).getCatid(),
						new CallBackInterface() {
							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								Log.v("WEBREAD", "杂志到最新阅读");
							}
						});
			}

				Intent intent = new Intent();
				// These four extras are all that the cover screen receives about the tapped
				// magazine.
				intent.putExtra("magazineid", list.get(position - 1)
						.getMagitemid());
				intent.putExtra("catalogid", list.get(position - 1)
						.getCatalogid());
				intent.putExtra("sourcenum", list.get(position - 1)
						.getSourcenum());
				intent.putExtra("catid", list.get(position - 1).getCatid());
				intent.setClass(getActivity(), BookCoverActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}

	/**
	 * 最新推荐请求数据
	 */
	private void getTopics() {
		// Written before the request, so a later onResume reloads this set even if the request
		// never returns.
		Constants.FRONTCURRENTPAGE = "0";
		recommend_text.setTextColor(Color.WHITE);
		free_text
				.setTextColor(getResources().getColor(R.color.main_tab_font_color));
		

		// The guard avoids calling show on a dialog that a quick tab switch already left showing.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Unlike the other requests, a missing userid is sent here as "0" rather than as an empty
		// string.
		netService.getTopics(userinfo.getString("userid", "0"),
				new CallBackInterface() {
					@Override
					public void onSuccess(int responseType,
							JSONObject jsonObject, JSONArray jsonArray) {
						if (jsonObject != null && jsonObject.has("result")) {
							// The list is cleared in place, not replaced, because indexListAdapter
							// was built over this same list object. A reply without "result" keeps
							// the old rows but still hides the dialog.
							list.clear();
							GsonBuilder builder = new GsonBuilder();
							Gson gson = builder.disableHtmlEscaping().create();
							List<Magazine> topicsList;
							try {
								topicsList = gson.fromJson(jsonObject
										.getString("result"),
										new TypeToken<List<Magazine>>() {
										}.getType());
								list.addAll(topicsList);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}

							indexListAdapter.notifyDataSetChanged();
						}
						progressDialog.hide();
					}
				});

	}

	/**
	 * 免费请求数据
	 */
	private void getFree() {
		Constants.FRONTCURRENTPAGE = "1";

		free_text.setTextColor(Color.WHITE);
		recommend_text
				.setTextColor(getResources().getColor(R.color.main_tab_font_color));
		

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		netService.getFree(new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonObject,
					JSONArray jsonArray) {
				if (jsonObject != null && jsonObject.has("result")) {
					list.clear();
					GsonBuilder builder = new GsonBuilder();
					Gson gson = builder.disableHtmlEscaping().create();
					List<Magazine> freeList;
					try {
						freeList = gson.fromJson(
								jsonObject.getString("result"),
								new TypeToken<List<Magazine>>() {
								}.getType());
						list.addAll(freeList);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}

					indexListAdapter.notifyDataSetChanged();
				}
				progressDialog.hide();
			}

		});

	}
	
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	// pause the image loading when the list view is being scrolled
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		if (listview == listView) {
			// Loading pauses only during a fling; touch scrolling and idle both resume it.
			boolean pause = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			searchAsyncImageViews(listView, pause);
		}
	}

	/**
	 * Walks only the list's current child rows, which are the visible ones, and skips any row
	 * without a cover view.
	 */
	private void searchAsyncImageViews(ViewGroup viewGroup, boolean pause) {
		final int count = viewGroup.getChildCount();
		for (int x = 0; x < count; x++) {
			final View child = viewGroup.getChildAt(x);
			final AsyncImageView image = (AsyncImageView) child
					.findViewById(R.id.cover);
			if (image != null) {
				image.setPaused(pause);
			}
		}

	}

	/**
	 * 按返回键时调用
	 */
	public void onBackPressed() {
		// Fragment has no back-key callback, so this runs only if the host activity forwards the
		// key to it.
		GlobalUtil.back(getActivity());
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		// Cancelling dismisses the dialog's window before the fragment goes away.
		progressDialog.cancel();
		super.onDestroy();
	}
}
