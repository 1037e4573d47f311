/*
 * Supplies an endless carousel of advertisement images. getCount reports Integer.MAX_VALUE and
 * getView maps each position onto the list by modulo, so pages cycle through the ads. The image
 * path is the part of the advertisement message before the first "|"; a cached bitmap is shown
 * when present, otherwise it is loaded from the server, stored in the cache on success and read
 * back from the cache on failure.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Advertisement;

import greendroid.widget.AsyncImageView;
import greendroid.widget.PagedAdapter;

import java.util.List;

/**
 * 自定义适配器
 */
public class PhotoSwipeAdapter extends PagedAdapter {
	private LayoutInflater listContainer; // 视图容器
	private List<Advertisement> listItems; // 数据集合
	private Context context;

	public PhotoSwipeAdapter(Context context, List<Advertisement> listItems) {
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
	}

	public int getCount() {
		// Pages never run out; getView wraps the position by modulo, so listItems must be
		// non-empty or the modulo throws ArithmeticException.
		return Integer.MAX_VALUE;
	}

	/**
	 * The raw position, not the wrapped list index, serves as item and id.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// No holder is kept, so the image view is looked up on every call.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.list_item_images, null);
		}

		// 获取控件对象
		final AsyncImageView imageView = (AsyncImageView) convertView.findViewById(R.id.imageView);
		// With 3 ads, position 7 maps to index 1.
		final Advertisement advertisement = listItems.get(position%listItems.size());
		// A message "ads/x.jpg|more" gives "ads/x.jpg"; a message without "|" is used whole.
		final String imageurl = advertisement.getMessage().split("\\|")[0];
		// Slashes become underscores to form the cache key, the same key used in both callbacks.
		Bitmap bmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(imageurl.replaceAll("\\/", "_"));
		if(bmap!=null){
			imageView.setUrl(null);
			imageView.setImageBitmap(bmap);
		}else{
			//设置图标
			imageView.setUrl("http://203.0.113.10/supersite/"
					+ advertisement.getMessage().split("\\|")[0]);
		}
		imageView
			.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
				@Override
				public void onLoadingStarted(AsyncImageView imageView) {
				}

				@Override
				public void onLoadingEnded(AsyncImageView imageView,
						Bitmap image) {
					if(context!=null&&imageurl!=null){
						CacheService.getInstance(context.getApplicationContext()).imageCache(
								imageurl.replaceAll("\\/", "_"), image);
					}
				}

				@Override
				public void onLoadingFailed(AsyncImageView imageView,
						Throwable ex) {
					//如果加载不成功，则取缓存中的图片进行展示
					if(context!=null&&imageurl!=null){
						Bitmap bmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(imageurl.replaceAll("\\/", "_"));
						if(bmap!=null){
							imageView.setImageBitmap(bmap);
						}
					}
				}
			});
		return convertView;
	}

	public final class ListItemView { // 自定义控件集合
		public String image;
	}
}
