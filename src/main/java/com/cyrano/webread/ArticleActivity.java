/*
 * Shows one article inside a WebView that loads a bundled HTML page and fills it with data fetched
 * from the server. When the page calls back through the JavaScript bridge named demo, the activity
 * requests the article detail and pushes it into the page through javascript:loadData together
 * with the current global style, font and screen height. The bars around the page offer back,
 * home, share, comment, favorite and a reading-settings popup; the settings popup rewrites
 * Constants.STYLE and Constants.FONT and re-applies them to the page. onCreate reads the intent
 * and views, configures the WebView and wires clicks in that order, and each onResume refreshes
 * the title and favorite label. The detail held in resultJsonResult is shared with updateCache,
 * which adds the article to the cached favorites list.
 */
package com.cyrano.webread;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Article;
import com.cyrano.webread.model.Param;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;
import com.cyrano.webread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener; onClick tells the controls apart by comparing the
 * clicked view with the fields below.
 */
public class ArticleActivity extends Activity implements OnClickListener{

	private WebView webview;
	private	int currentIndex;
	private	List<Map<String,String>> idList;

	private LayoutInflater mLi;
	private final ArrayList<View> views = new ArrayList<View>();

	/**
	 * These stay null until showSettingWindow first inflates the settings popup, so onClick's
	 * comparisons against them cannot match before then.
	 */
	private TextView style1,style2,style3,style4;
	private TextView font1,font2,font3;
	SharedPreferences userinfo;
	/**
	 * itemid identifies the article in the detail, status, favorite and share requests, while
	 * title holds the "magazinename" extra shown in the top bar.
	 */
	private String title,itemid,magazineid,sourceHao,collectflag,commentflag;

	private ImageView home,read_state;
	private TextView goback,chapter_name,share,comment,favorite;
	private RelativeLayout  topbar,bottomBar;
	private ImageView main_tab_bg1;
	private String article_title;
	private PopupWindow settingPopupWindow;
	private ProgressDialog progressDialog;
	/**
	 * Last article detail returned by the server; it stays null until the page's bridge call
	 * completes, and updateCache writes nothing while it is null.
	 */
	private JSONObject resultJsonResult;
	
	private PopupWindow sharePopupWindow;
	private LinearLayout layout;
	private NetService netService;
	
	/**
	 * The bridge is registered before the bundled page is loaded so that the page's script can
	 * find the demo object once the page runs.
	 */
	private void webViewSetting(WebView webview){
		webview.setBackgroundColor(Color.TRANSPARENT);
	WebSettings wSet = webview.getSettings();
	 wSet.setJavaScriptEnabled(true);
	 webview.setVerticalScrollBarEnabled(true);
	 webview.addJavascriptInterface(new DemoJavaScriptInterface() , "demo") ;
	 webview.loadUrl("file:///android_asset/article.html");
	 wSet.setUseWideViewPort(true);
	 wSet.setLoadWithOverviewMode(true);
	setLayerType(webview);
	webview.setBackgroundColor(Color.TRANSPARENT);
	// A vertical drag of more than 80 pixels from the touch-down point shows the bars and a drag
	// of more than 80 upward hides them; for example, down at y=300 then a move to y=390 gives 90
	// and shows them, a move to y=210 gives -90 and hides them, and anything between -80 and 80
	// changes nothing.
	webview.setOnTouchListener(new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if ((event.getY() - startY) > 80) {

					if (topbar.getVisibility() == View.GONE) {
						topbar.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.VISIBLE);
						main_tab_bg1.setVisibility(View.VISIBLE);
						webview.requestLayout();
					}
				} else if ((event.getY() - startY) < -80) {

					if (topbar.getVisibility() == View.VISIBLE) {
						topbar.setVisibility(View.GONE);
						bottomBar.setVisibility(View.GONE);
						main_tab_bg1.setVisibility(View.GONE);
						webview.requestLayout();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				preScrollY = webview.getScrollY();
				// Every MOVE event is measured against this touch-down position, not against the
				// previous move, so one long drag can toggle the bars at most once each way.
				startY = event.getY();
			}
			// Returning false leaves the event to the WebView, so the page still scrolls while the
			// bars toggle.
			return false;
		}
	});
	}
	private void initPager() {
		webViewSetting(webview);
	}
	
	/**
	 * Exposed to the page as demo; clickOnAndroid is what the page calls to ask for its data.
	 */
	final class DemoJavaScriptInterface {  
		// 页面在自己的线程上调用，对话框与WebView交给UI线程处理
		public void clickOnAndroid() {  
		  runOnUiThread(new Runnable() {
			public void run() {
		  progressDialog.show();
			// A fresh NetService bound to the activity is created for each call instead of reusing
			// the netService field.
			NetService netService =new NetService(ArticleActivity.this);
			netService.getArticleDetail(userinfo.getString("userid", "") ,itemid,new CallBackInterface() {
				@Override
				public void onSuccess(int responseType,JSONObject jsonResult,JSONArray jsonArray) {
					// On a null result the page gets no data, but the dialog below is still
					// cancelled.
					if(jsonResult!=null){
						resultJsonResult=jsonResult;
						int height=getWindowManager().getDefaultDisplay().getHeight();
						
						// JSONObject's toString yields JSON text, so the detail lands in the
						// script as an object literal; the page also receives the current global
						// style and font and the display height in pixels, e.g. a call ending in
						// ",1280)" on a 1280-pixel-high display.
						webview.loadUrl("javascript:loadData("+jsonResult+","+Constants.STYLE+","+Constants.FONT+","+height+")");
					}
					webview.postInvalidate();
					progressDialog.cancel();
				}
		});
			}
		  });
		} 

		} 

	
	float startY = 0;
	float preScrollY = 0; // 前一次滚动条垂直位移
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		
		// Read throughout for login_flag and userid; a missing userid reads as an empty string.
		userinfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		initView();
		initPager();
		initHandler();
	}
	
	private void initView(){
		 progressDialog = new ProgressDialog(this);
	     progressDialog.setMessage("数据加载中...");
		webview = (WebView) findViewById(R.id.webview);

		netService=new NetService(getApplicationContext());
		Intent intent = getIntent();
		// The extra is cast without a type check to a list of string maps.
		idList =(List<Map<String, String>>) intent.getSerializableExtra("idList");
		currentIndex = intent.getIntExtra("currentIndex",0);
		itemid = intent.getStringExtra("itemid");
		title = intent.getStringExtra("magazinename");
		magazineid = intent.getStringExtra("magazineid");
		sourceHao = intent.getStringExtra("sourceHao");
		article_title = intent.getStringExtra("article_title");

		chapter_name=(TextView) findViewById(R.id.chapter_name);
		goback = (TextView) findViewById(R.id.goback);
		home = (ImageView) findViewById(R.id.home);
		
		comment = (TextView) findViewById(R.id.comment);
		share = (TextView) findViewById(R.id.share);
		favorite = (TextView) findViewById(R.id.favorite);
		read_state = (ImageView) findViewById(R.id.read_state);
		
		topbar = (RelativeLayout)findViewById(R.id.topbar);
		bottomBar = (RelativeLayout)findViewById(R.id.bottomBar);
		main_tab_bg1 = (ImageView) findViewById(R.id.main_tab_bg1);
		
	}

	/**
	 * Software layering is only applied on Honeycomb and later; on older releases the call does
	 * nothing.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayerType(WebView webview) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the favorite label is re-checked after the user comes back from
		// login or comment screens.
		initData();
		MobclickAgent.onResume(this);
	}

	private void initHandler(){
		goback.setOnClickListener(this);
		home.setOnClickListener(this);
		share.setOnClickListener(this);
		comment.setOnClickListener(this);
		favorite.setOnClickListener(this);
		read_state.setOnClickListener(this);
	}
	

	 Handler handler = new Handler();
	 
	 
	/**
	 * The share popup is inflated once, 350 by 120 pixels, and then reused; its button listeners
	 * are set again on every show.
	 */
	private void showShareMenu(View parent){
	
		if (sharePopupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;  
			layout = (LinearLayout)mLayoutInflater.inflate(R.layout.share_menu, null);
			sharePopupWindow = new PopupWindow(layout, 350, 120, true);
		}

		ImageView share_sina,share_kaixin,share_renren,share_qq;
		
		share_sina = (ImageView) layout.findViewById(R.id.share_sina);
		share_kaixin = (ImageView) layout.findViewById(R.id.share_kaixin);
		share_renren = (ImageView) layout.findViewById(R.id.share_renren);
		share_qq = (ImageView) layout.findViewById(R.id.share_qq);

		// A background drawable is set so that, together with outside-touchable, a touch outside
		// the popup dismisses it.
		sharePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sharePopupWindow.setOutsideTouchable(true);
		sharePopupWindow.setTouchable(true);
		sharePopupWindow.setFocusable(true);
		sharePopupWindow.showAsDropDown(parent,0,5);
		// Touches that reach the popup's root layout itself close the popup and are consumed.
		sharePopupWindow.getContentView().setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sharePopupWindow.setFocusable(false);
				sharePopupWindow.dismiss();
				return true;
			}

		});
		
		// Each button sends its own code to share: share_sina 0, share_renren 1, share_kaixin 2
		// and share_qq 3, so button order and code order differ.
		share_sina.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share(0);
				sharePopupWindow.setFocusable(false);
				sharePopupWindow.dismiss();

			}});
		share_kaixin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share(2);
				sharePopupWindow.setFocusable(false);
				sharePopupWindow.dismiss();

			}});
		share_renren.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share(1);
				sharePopupWindow.setFocusable(false);
				sharePopupWindow.dismiss();
			}});
		share_qq.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share(3);
				sharePopupWindow.setFocusable(false);
				sharePopupWindow.dismiss();
			}});
	}

	/**
	 * A logged-in user gets CommentActivity with request code 2, and the article title travels
	 * under the "magazinename" key; anyone else is sent to LoginActivity with tab "article".
	 */
	private void comment(){
		if(userinfo.getBoolean("login_flag", false)){
			Intent intent = new Intent();
			intent.putExtra("commentType", 1);
			intent.putExtra("magazineid", magazineid);
			intent.putExtra("magazinename", article_title);
			intent.putExtra("itemid", itemid);
			intent.setClass(this, CommentActivity.class);
			startActivityForResult(intent,2);

			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);

		}else{
    		Intent intent = new Intent();
    		intent.putExtra("tab", "article");
    		intent.setClass(this, LoginActivity.class);
    		startActivity(intent);
		}
	}
	/**
	 * A label beginning with 已 marks the article as already collected, and a tap then only shows
	 * the label as a toast without any request.
	 */
	private void favorite(){
		if(userinfo.getBoolean("login_flag", false)){
	if(favorite.getText().toString().trim().startsWith("已")){
		ToastUtil.showMessage(ArticleActivity.this, favorite.getText().toString(), Toast.LENGTH_SHORT);
	}else{	
		// The button is disabled while the collect request runs so repeated taps send no second
		// request; the callback re-enables it whatever the result.
		favorite.setClickable(false);
		netService.collectArticle(userinfo.getString("userid", ""), magazineid, title, sourceHao, itemid, article_title, new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if( jsonResult!=null ){
					try {
						if(jsonResult.getString("result").equals("true")){
							favorite.setText("已收藏");
							// Only a "true" result relabels the button and adds the article to the
							// cached favorites list.
							updateCache();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				favorite.setClickable(true);

			}
		});
		}
		
		}else{
    		Intent intent = new Intent();
    		intent.putExtra("tab", "article");
    		intent.setClass(this, LoginActivity.class);
    		startActivity(intent);
		}
	}
	
	/**
	 * Fetches the user's collected list, adds the open article built from the detail in
	 * resultJsonResult if its id is not there yet, and writes the whole response back into
	 * CacheService.
	 */
	private void updateCache(){
		// With no stored userid nothing is fetched or cached.
		if(!userinfo.getString("userid", "").equals("")){
		netService.getCollectArticle(userinfo.getString("userid", ""),new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult,JSONArray jsonArray) {
				try {
					// 详情未载入时不更新收藏列表缓存
					if (jsonResult != null
						&& jsonResult.has("result") && resultJsonResult != null) {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					List<Article> articlelist = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Article>>(){}.getType());
					//创建一个实体
					Article article =new Article();				
					//把详情页的信息赋予对象
					article.setArticle_name(resultJsonResult.getString("subject"));
					// Fields missing from the detail stay unset; with no itemid the article id is
					// null, no entry matches, and the article is appended.
					if(resultJsonResult.has("sourcename")){
						article.setMagazine_name(resultJsonResult.getString("sourcename"));	
					}
					if(resultJsonResult.has("itemid")){
						article.setArticle_id(resultJsonResult.getString("itemid"));
					}
					if(resultJsonResult.has("catalogid")){
					article.setMagazine_id(resultJsonResult.getString("catalogid"));
					}
					if(resultJsonResult.has("magitemid")){
					article.setItem_id(resultJsonResult.getString("magitemid"));
					}
					if( resultJsonResult.has("sourceHao")){
						article.setVolume(resultJsonResult.getString("sourceHao"));
					}
					
				boolean hasCache = false;
					for (int i = 0; i < articlelist.size(); i++) {
		
					// An entry counts as present when its article id equals the detail's itemid,
					// e.g. an entry with id "42" and a detail itemid "42" leave the list
					// unchanged.
					if(null!=article.getArticle_id()&&article.getArticle_id().equals(articlelist.get(i).getArticle_id())){
						hasCache = true;
					}
				}
					if(!hasCache){
						articlelist.add(article);
					}

					// The list is put back as a JSON string under result, the shape the Gson read
					// above parses from getString("result").
					jsonResult.put("result", gson.toJson(articlelist));
					Param param = new Param();
					param.setUser_id(userinfo.getString("userid", ""));
					param.setFavorite_type("3");
					String url="http://api.magapp.example/service/service?act=get.magazine.item.article.favorite.list";
					// The cache key is the list URL followed by the Gson JSON of a Param holding
					// the user id and favorite type "3".
					String key = url+gson.toJson(param);
					CacheService.getInstance( getApplicationContext())
							.cache(key, jsonResult.toString());

					}
				} catch (JsonSyntaxException e) {
					throw new RuntimeException(e);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
				
		});
		}
		
	}
	
	/**
	 * Codes 0 to 3 each open a browser view with the share text "title:article_title" plus a tag
	 * and link, URI-encoded as one parameter; any other code opens nothing, but the share is still
	 * reported to the server.
	 */
	private void share(int type){
		
		if(type==2){
			Uri uri = Uri.parse("http://www.kaixin001.com/rest/records.php?style=11&content="+Uri.encode(title+":"+article_title+" ＃中邮阅读＃ http://www.zinehub.example"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));		
		}
		
		if( type==3 ){
			Uri uri = Uri.parse("http://share.v.t.qq.com/index.php?c=share&a=index&title="+Uri.encode(title+":"+article_title+" ＃中邮阅读＃ http://www.zinehub.example"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));		
		}
		
		if( type==1 ){
			Uri uri = Uri.parse("http://widget.renren.com/dialog/share?resourceUrl=http://www.zinehub.example&srcUrl=&pic=&description="+Uri.encode(title+":"+article_title+" ＃中邮阅读＃ http://www.zinehub.example"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));		
		}
		
		if( type==0 ){
			Uri uri = Uri.parse("http://v.t.sina.com.cn/share/share.php?appkey=YOUR_SINA_APPKEY&title="+Uri.encode(title+":"+article_title+" ＃中邮阅读＃ http://www.zinehub.example"));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));		
		}
		
		// The report's result only produces a verbose log line; failure changes nothing on screen.
		netService.shareArticleDo(itemid, userinfo.getString("userid", ""), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				try {
					if(jsonResult!=null&&jsonResult.has("result")){
						if(jsonResult.getString("result").equals("true")){
							Log.v("WEBREAD", "分享文章");
						}
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		});
		

	}
	private void initData(){
		// Titles longer than 8 characters use 15dip and others 20dip, e.g. 8 characters gives 20
		// and 9 gives 15.
		if(title.length()>8){
			chapter_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}else{
			chapter_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
		chapter_name.setText(title);
		
		// The favorite status is only fetched for a logged-in user.
		if(userinfo.getBoolean("login_flag", false)){	

			netService.getStatusArticle(userinfo.getString("userid", ""),itemid, new CallBackInterface(){
				@Override
				public void onSuccess(int responseType,JSONObject jsonResult,JSONArray jsonArray) {
					try{
					if( jsonResult!=null ){
						// Any is_favorite other than "0" marks the article collected; nothing here
						// sets the label back.
						if(!(jsonResult.getJSONObject("result")).getString("is_favorite").equals("0")){
							favorite.setText("已收藏");
						}
					}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			});
		}
	
	}
	
	/**
	 * The settings popup is inflated once, full width and 180 pixels high, and opened at the
	 * bottom-left of the window.
	 */
	private void showSettingWindow(View parent){
		if (settingPopupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.setting_view, null);
			settingPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, 180, true);
			style1 = (TextView) view.findViewById(R.id.style1);
			style2 = (TextView) view.findViewById(R.id.style2);
			style3 = (TextView) view.findViewById(R.id.style3);
			style4 = (TextView) view.findViewById(R.id.style4);
			
			font1 = (TextView) view.findViewById(R.id.font1);
			font2 = (TextView) view.findViewById(R.id.font2);
			font3 = (TextView) view.findViewById(R.id.font3);
		}
		style1.setOnClickListener(this);
		style2.setOnClickListener(this);
		style3.setOnClickListener(this);
		style4.setOnClickListener(this);
		font1.setOnClickListener(this);
		font2.setOnClickListener(this);
		font3.setOnClickListener(this);
		// Only the option matching the current global is marked here; onClick clears the other
		// options when the choice changes.
		if(Constants.STYLE==Constants.STYLE_1){
			style1.setSelected(true);
		}
		if(Constants.STYLE==Constants.STYLE_2){
			style2.setSelected(true);
		}
		if(Constants.STYLE==Constants.STYLE_3){
			style3.setSelected(true);
		}
		if(Constants.STYLE==Constants.STYLE_4){
			style4.setSelected(true);
		}
		if(Constants.FONT==Constants.FONT_1){
			font1.setSelected(true);
		}
		if(Constants.FONT==Constants.FONT_2){
			font2.setSelected(true);
		}
		if(Constants.FONT==Constants.FONT_3){
			font3.setSelected(true);
		}
		settingPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		settingPopupWindow.setOutsideTouchable(true);
		settingPopupWindow.setTouchable(true);
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAtLocation(parent, Gravity.BOTTOM|Gravity.LEFT, 0, 0);
		// Touches on the popup's root layout close it, the same way as the share popup.
		settingPopupWindow.getContentView().setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				settingPopupWindow.setFocusable(false);
				settingPopupWindow.dismiss();
				return true;
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left,
				R.anim.out_to_right);
	}
	/**
	 * Both current values are sent each time, so a style click or a font click re-applies theme
	 * and font size together.
	 */
	public void changeThemAndFont() {
		webview.loadUrl("javascript:changeTheme("+Constants.STYLE+")");
		webview.loadUrl("javascript:changeFontSize("+Constants.FONT+")");
	}
	
	@Override
	public void onClick(View v) {
		// Style and font choices write the globals in Constants, so the choice also reaches later
		// loadData calls.
		if(v.equals(style1)){
			Constants.STYLE=Constants.STYLE_1;
			changeThemAndFont();
			style1.setSelected(true);
			style2.setSelected(false);
			style3.setSelected(false);
			style4.setSelected(false);
		}else if(v.equals(style2)){
			Constants.STYLE=Constants.STYLE_2;
			changeThemAndFont();
			style1.setSelected(false);
			style2.setSelected(true);
			style3.setSelected(false);
			style4.setSelected(false);
		}else if(v.equals(style3)){
			Constants.STYLE=Constants.STYLE_3;
			changeThemAndFont();
			style1.setSelected(false);
			style2.setSelected(false);
			style3.setSelected(true);
			style4.setSelected(false);
		} else if(v.equals(style4)){
			Constants.STYLE=Constants.STYLE_4;
			changeThemAndFont();
			style1.setSelected(false);
			style2.setSelected(false);
			style3.setSelected(false);
			style4.setSelected(true);
		}else if(v.equals(font1)){
			Constants.FONT=Constants.FONT_1;	
			font1.setSelected(true);
			font2.setSelected(false);
			font3.setSelected(false);
			changeThemAndFont();

		}else if(v.equals(font2)){
			Constants.FONT=Constants.FONT_2;
			font1.setSelected(false);
			font2.setSelected(true);
			font3.setSelected(false);
			changeThemAndFont();

		}else if(v.equals(font3)){
			Constants.FONT=Constants.FONT_3;
			font1.setSelected(false);
			font2.setSelected(false);
			font3.setSelected(true);	
			changeThemAndFont();

		}else if(v.equals(goback)){
			// Leaves with the same reverse slide that onBackPressed uses.
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
		}else if(v.equals(home)){
			Intent intent = new Intent();
			// Home starts MainActivity and closes this screen, sliding forward.
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}else if(v.equals(share)){
	    	// Sharing requires login, like comment and favorite; otherwise LoginActivity opens
	    	// with tab "article".
	    	if(userinfo.getBoolean("login_flag", false)){	
	    		showShareMenu(share);
	    	}else{
	    		Intent intent = new Intent();
	    		intent.putExtra("tab", "article");
	    		intent.setClass(this, LoginActivity.class);
	    		startActivity(intent);
	    	}
		}else if(v.equals(comment)){
			comment();
		}else if(v.equals(favorite)){
			favorite();
		}else if(v.equals(read_state)){
			// The popup opens at the bottom-left of the window, not below this button.
			showSettingWindow(read_state);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the analytics onResume call made in onResume.
		MobclickAgent.onPause(this);
	}
	
}
