/*
 * Pages article WebViews inside a ViewPager. The page count is fixed by the constructor, and each
 * position wraps by modulo onto both the reusable WebView list and the article data list.
 * instantiateItem loads the local article.html template into the WebView, requests the article
 * detail, and in the reply calls the page's loadData JavaScript function with the JSON, the style
 * and font constants and the screen height, then adds the view to the pager.
 */
package com.cyrano.webread.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewPagerAdapter extends PagerAdapter {
	private List<View> mViews;
	private Context mContext;
	private List<Map<String,String>> mDataList;
	private int mCount;
	private SharedPreferences userinfo;
	/**
	 * count becomes getCount; each map in logoList must carry an "itemid" entry.
	 */
	public ViewPagerAdapter(Context context,List<Map<String,String>> logoList,List<View> views,int count, int index) {
		mDataList = logoList;
		mViews = views;
		mContext = context;
		mCount = count;
		userinfo = context.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check, since instantiateItem returns the WebView itself as the key object.
		return view == object;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {

		return "";
	}

	@Override
	public Object instantiateItem(final View con, int position) {
		// With 3 views and 10 data entries, position 4 uses view 1 and article 4, so views are
		// shared between pages.
		final WebView webView = (WebView) mViews.get(position%mViews.size());
		int dataId = position%mDataList.size();
		webViewSetting(webView);
		new NetService(con.getContext()).getArticleDetail(
				userinfo.getString("userid", ""),mDataList.get(dataId).get("itemid"), new CallBackInterface() {
					@Override
					public void onSuccess(int ret, JSONObject jsonResponse, JSONArray jsonArray) {
						// mContext must be an Activity for this cast to succeed.
						Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
						@SuppressWarnings("deprecation")
						int height = display.getHeight();
						// The JSON reply is spliced in as a JavaScript literal, giving a call like
						// loadData({...},STYLE,FONT,1280).
						webView.loadUrl("javascript:loadData(" + jsonResponse
								+ "," + Constants.STYLE + "," + Constants.FONT + ","+height+")");
						// The view is added only after the reply arrives; an exception, such as
						// the view already having a parent, is caught and logged.
						try {
							((ViewPager) con).addView(webView, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		return webView;
	}

	/***
	 * 将webview上的属性进行设置
	 * 
	 * @param webview
	 */
	private void webViewSetting(WebView webview) {
		webview.setBackgroundColor(Color.TRANSPARENT);// 设置webview背景色透明
		WebSettings wSet = webview.getSettings();
		wSet.setJavaScriptEnabled(true);// 启动JavaScript支持
		webview.setVerticalScrollBarEnabled(true);// webview纵向滚动设置
		wSet.setUseWideViewPort(true);// 将图片调整到适合webview的大小，支持images内图片加载
		wSet.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		// loadData, called later from the reply, must be defined by this template page.
		webview.loadUrl("file:///android_asset/article.html");
		setLayerType(webview);
		webview.setBackgroundColor(Color.TRANSPARENT);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayerType(WebView webview) {
		// Software layer type is set only on API 11 and above, where setLayerType exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 关闭硬件加速
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves no adapter state.
		return null;
	}
}
