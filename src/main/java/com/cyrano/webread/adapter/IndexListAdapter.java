/*
 * Binds a list of Magazine records to rows that show the cover, title, issue text and share,
 * favorite and click counts, and lets each row start an offline download of that issue. getView
 * reuses row views through a ViewHolder tag, asks CacheService whether the current user already
 * downloaded the issue, and shows the cover from the image cache before falling back to a network
 * URL. A click on the download button calls download, which resets the shared counters and then
 * requests the issue subject, its article list and, for logged-in users, its reading state.
 * Article detail replies share cachIndex, canShowCount and downloadFailed to decide when the issue
 * is complete, and each new click resets them.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Article;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.model.MagazineState;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import greendroid.image.ImageProcessor;
import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义适配器
 */
public class IndexListAdapter extends BaseAdapter {
	private LayoutInflater listContainer; // 视图容器
	private List<Magazine> listItems; // 数据集合
	private Context context;
	/**
	 * Number of articles in the current download whose is_view is "1"; filled while the article
	 * list reply is parsed.
	 */
	int canShowCount = 0;
	/**
	 * Count of article detail replies received so far; compared with canShowCount - 1 to spot the
	 * last reply.
	 */
	int cachIndex = 0;
	// 本次下载中有文章缓存失败
	boolean downloadFailed = false;
	private NetService netService;
	/**
	 * Holds "userid" and "login_flag"; the user id is read again on every request, and an empty
	 * string is used when none is stored.
	 */
	private SharedPreferences userinfo;
	private CacheService cacheService;
	public IndexListAdapter(Context context, List<Magazine> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		netService = new NetService(context);
		userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		cacheService = CacheService.getInstance(context.getApplicationContext());
	}

	public int getCount() {
		return listItems.size();
	}

	/**
	 * getItem returns null and getItemId returns 0 for every position, so callers must read
	 * listItems directly.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when the list offers no recycled view; otherwise the holder
		// stored with setTag is reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			 // 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.list_item_index, null);
			// 获取控件对象
			viewHolder.cover_view = (AsyncImageView) convertView.findViewById(R.id.cover);
			viewHolder.title_view = (TextView) convertView.findViewById(R.id.title);
			viewHolder.date_view = (TextView) convertView.findViewById(R.id.date);
			viewHolder.share_view = (TextView) convertView.findViewById(R.id.share);
			viewHolder.favorite_view = (TextView) convertView.findViewById(R.id.favorite);
			viewHolder.click_view = (TextView) convertView.findViewById(R.id.click);
			viewHolder.downloadInfo = (TextView) convertView.findViewById(R.id.downloadInfo);
			viewHolder.download = (ImageView) convertView.findViewById(R.id.download);
			// 设置控件集到convertView
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Built fresh on each bind and final, so the image listeners below capture this row's
		// cover path.
		final ListItemView item = new ListItemView();

		// 设置文字和图片
		final Magazine magazine = listItems.get(position);
		item.cover = magazine.getImage();
		item.date = magazine.getSourcenum();
		item.title = magazine.getMagazinename();
		
		item.share = magazine.getShare_count();
		item.favorite = magazine.getFavorite_count();
		item.click = magazine.getClick_count();
		
		viewHolder.title_view.setText(item.title);
		viewHolder.date_view.setText(item.date);
		// Each count goes into an HTML font tag; a share count of "12" shows as 分享：12次 with "12次"
		// in red.
		viewHolder.share_view.setText(Html.fromHtml("分享："+"<font color='red'>"+item.share+"次</font>"));
		viewHolder.favorite_view.setText(Html.fromHtml("收藏："+"<font color='red'>"+item.favorite+"次</font>"));
		viewHolder.click_view.setText(Html.fromHtml("点击："+"<font color='red'>"+item.click+"次</font>"));
		
		
		// Copied to a final local so the anonymous click listener can capture it.
		final ViewHolder holder = viewHolder;
		viewHolder.download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On completion the downloadInfo label is shown and the download button hidden.
				download(holder.downloadInfo, holder.download, magazine.getCatalogid(), magazine.getMagitemid());
			}
		});
		// Both branches are needed because a recycled row keeps the visibility left by the
		// previous magazine.
		if (cacheService.hasDownloaded(magazine.getMagitemid(), userinfo.getString("userid", ""))) {
			viewHolder.downloadInfo.setVisibility(View.VISIBLE);
		}else{
			viewHolder.downloadInfo.setVisibility(View.GONE);
		}

		
		// The cache key is the cover path with every "/" turned into "_", e.g. "img/a/b.jpg"
		// becomes "img_a_b.jpg"; the same key is used for storing and reading below.
		Bitmap bmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(item.cover.replaceAll("\\/", "_"));
		if(bmap!=null){
			// Clears the URL on the possibly recycled view before the cached bitmap is shown.
			viewHolder.cover_view.setUrl(null);
			viewHolder.cover_view.setImageBitmap(bmap);
		}else{
			//设置图标
			viewHolder.cover_view.setUrl("http://203.0.113.10/supersite/"
					+ item.cover);
		}
		// The listener is replaced on every bind, so it always works with the cover key of the row
		// now shown.
		viewHolder.cover_view
				.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
					@Override
					public void onLoadingStarted(AsyncImageView imageView) {
					}

					@Override
					public void onLoadingEnded(AsyncImageView imageView,
							Bitmap image) {
						// Each successful network load is stored, so the next bind of this cover
						// takes the cache branch above.
						CacheService.getInstance(context.getApplicationContext()).imageCache(
								item.cover.replaceAll("\\/", "_"), image);
					}

					@Override
					public void onLoadingFailed(AsyncImageView imageView,
							Throwable ex) {
						//如果加载不成功，则取缓存中的图片进行展示
						Bitmap bmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(item.cover.replaceAll("\\/", "_"));
						if(bmap!=null){
							imageView.setImageBitmap(bmap);
						}
					}
				});
		return convertView;
	}

	public final class ListItemView { // 自定义控件集合
		public String cover;
		public String title;
		public String date;
		public String share;
		public String favorite;
		public String click;
	}

	/**
	 * Keeps the findViewById results for one row view so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		AsyncImageView cover_view;
		TextView title_view;
		TextView date_view;
		TextView share_view;
		TextView favorite_view;
		TextView click_view;
		TextView downloadInfo;
		ImageView download;
	}

	private ImageProcessor mImageProcessor;
	private void download(final View downloadInfo,final View downloading,final String catalogid,final String magazineid){
		// Counters are reset before any request, because the detail replies compare against them.
		cachIndex=0;
		canShowCount=0;
		downloadFailed=false;
		//获取一期杂志的主题信息
		netService.getMagazineSubject(Integer.valueOf(magazineid), new CallBackInterface() {
			
			@Override
			public void onSuccess(int ret, JSONObject jsonResponse, JSONArray jsonArray) {
				if(jsonResponse!=null && jsonResponse.has("result")){
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					Magazine magazine;try {
						// A JSONException while reading "result" is rethrown as an unchecked
						// RuntimeException.
						magazine = gson.fromJson(jsonResponse.getString("result"), Magazine.class);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		
		//获取一期杂志下的所有文章
		netService.getArticlesOfMagazine(Integer.valueOf(magazineid), userinfo.getString("userid", ""), new CallBackInterface() {
			
			@Override
			public void onSuccess(int ret, JSONObject jsonResponse, JSONArray jsonArray) {
				// If parsing throws, the list stays empty, canShowCount stays 0 and no detail
				// requests are sent.
				List<Article> articles = new ArrayList<Article>();
				if(jsonResponse!=null&&jsonResponse.has("result")){
					articles.clear();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					try {
						articles.addAll(gson.fromJson(jsonResponse.getString("result"), new TypeToken<List<Article>>() {}.getType()));
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// First pass: articles whose is_view is not "1" get their subject wrapped in
					// grey font and are not counted; with is_view values "1", "0", "1"
					// canShowCount ends at 2.
					for(int index=0;index<articles.size();index++){
						if(!articles.get(index).getIs_view().equals("1")){
							articles.get(index).setSubject("<font color=\"#A4A0A0\">"+articles.get(index).getSubject()+"</font>");
						}else{
							++canShowCount;
						}
					}
					// Second pass: one getArticleDetail request per viewable article, two in the
					// example above.
					for(int index=0;index<articles.size();index++){
						if(articles.get(index).getIs_view().equals("1")){
							//获取一篇文章的详细信息并缓存下来
							netService.getArticleDetail(userinfo.getString("userid", ""), articles.get(index).getItemid(), new CallBackInterface() {
								
								@Override
								public void onSuccess(int ret, JSONObject jsonResponse, JSONArray jsonArray) {
									// A reply counts as success only when it is non-null and no
									// earlier reply of this download failed.
									if(jsonResponse!=null && !downloadFailed){
										Log.v("中邮阅读", "缓存"+cachIndex);
										// The reply arriving when cachIndex equals canShowCount -
										// 1 is the last; with two articles the second reply
										// (cachIndex 1) shows the label, hides the button and
										// persists the downloaded flag.
										if(cachIndex==(canShowCount-1)){
											downloadInfo.setVisibility(View.VISIBLE);
											downloading.setVisibility(View.GONE);
											cacheService.refreshDownloadFlag(magazineid, userinfo.getString("userid",""));
										}
									}else{
										// 之前有文章失败时最后一个应答也提示失败，不标记已下载
										downloadFailed=true;
										// Only the last reply shows the toast; earlier failures
										// just set downloadFailed.
										if(cachIndex==(canShowCount-1)){
											ToastUtil.showMessage(context, "下载失败,网络异常，请检查网络连接!", Toast.LENGTH_SHORT);
										}
									}
								// Incremented after the checks on both paths, so the last-reply
								// test works whatever the earlier outcomes were.
								cachIndex++;
								}
							});
						}
					}
				}
			}
		});
		
		//获取一期杂志的阅读状态
		if(userinfo.getBoolean("login_flag", false)){//判断用户是否已经登录
			// The reading state is requested only when login_flag is true; a JSONException while
			// reading "result" is rethrown unchecked.
			netService.getStatusMagazine(userinfo.getString("userid", ""), magazineid, catalogid,new CallBackInterface() {
				
				@Override
				public void onSuccess(int ret, JSONObject jsonResponse, JSONArray jsonArray) {
					if(jsonResponse!=null){
						MagazineState magazineState;
						try {
							Gson gson = new GsonBuilder().disableHtmlEscaping().create();
							magazineState = gson.fromJson(jsonResponse.getString("result"), MagazineState.class);
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}
				}
			});
		}
		
	}
}
