/*
 * Renders magazine search results in the same row layout as the index list: cover, title, issue
 * text, share, favorite and click counts, and a downloaded label. Unlike the index list it sets no
 * click handler on the download button and always loads the cover from the network URL without
 * consulting the image cache. CacheService is used here only to check whether the current user
 * downloaded each magazine.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Magazine;

import greendroid.image.ImageProcessor;
import greendroid.widget.AsyncImageView;

import java.util.List;

/**
 * 自定义适配器
 */
public class SearchListAdapter extends BaseAdapter {
	private ImageProcessor mImageProcessor;
	private LayoutInflater listContainer; // 视图容器
	private List<Magazine> listItems; // 数据集合
	private Context context;
	private SharedPreferences userinfo;
	private CacheService cacheService;
	public SearchListAdapter(Context context, List<Magazine> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		// Preferences hold the "userid" used for the downloaded check.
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
		ViewHolder holder;
		// A row is inflated only when none is recycled; otherwise the holder stored with setTag is
		// reused.
		if (convertView == null) {
			holder = new ViewHolder();
			 // 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.list_item_index, null);
			// 获取控件对象
			holder.cover_view = (AsyncImageView) convertView.findViewById(R.id.cover);
			holder.title_view = (TextView) convertView.findViewById(R.id.title);
			holder.date_view = (TextView) convertView.findViewById(R.id.date);
			holder.share_view = (TextView) convertView.findViewById(R.id.share);
			holder.favorite_view = (TextView) convertView.findViewById(R.id.favorite);
			holder.click_view = (TextView) convertView.findViewById(R.id.click);
			holder.downloadInfo = (TextView) convertView.findViewById(R.id.downloadInfo);
			holder.download = (ImageView) convertView.findViewById(R.id.download);
			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ListItemView item = new ListItemView();

		// 设置文字和图片
		final Magazine magazine = listItems.get(position);
		item.cover = magazine.getImage();
		item.date = magazine.getSourcenum();
		item.title = magazine.getMagazinename();
		
		item.share = magazine.getShare_count();
		item.favorite = magazine.getFavorite_count();
		item.click = magazine.getClick_count();
		
		holder.title_view.setText(item.title);
		holder.date_view.setText(item.date);
		// Each count goes into a red font tag; a share count of "5" shows as 分享：5次 with "5次" in
		// red.
		holder.share_view.setText(Html.fromHtml("分享："+"<font color='red'>"+item.share+"次</font>"));
		holder.favorite_view.setText(Html.fromHtml("收藏："+"<font color='red'>"+item.favorite+"次</font>"));
		holder.click_view.setText(Html.fromHtml("点击："+"<font color='red'>"+item.click+"次</font>"));

		//设置图标
		holder.cover_view.setUrl("http://203.0.113.10/supersite/"
				+ item.cover);
		
		// The lookup uses the magazine id and the stored user id, with an empty string when none
		// is stored; both branches set visibility because recycled rows keep the previous state.
		if (cacheService.hasDownloaded(magazine.getMagitemid(), userinfo.getString("userid", ""))) {
			holder.downloadInfo.setVisibility(View.VISIBLE);
		}else{
			holder.downloadInfo.setVisibility(View.GONE);
		}
		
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
	 * Caches the view lookups for one row; download is looked up but given no listener in this
	 * adapter.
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
	
}
