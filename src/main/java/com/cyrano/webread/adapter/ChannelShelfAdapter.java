/*
 * Fills a grid of magazine covers; each cell loads its cover from the network through
 * AsyncImageView and otherwise falls back to a bitmap kept in CacheService. Each cover that loads
 * is written into that cache, so a later failed load can still show it. Tapping a cover reports a
 * magazine click, records a reading entry when a user id is stored, and opens BookCoverActivity
 * with the magazine's identifiers.
 */
package com.cyrano.webread.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyrano.webread.BookCoverActivity;
import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;

import greendroid.widget.AsyncImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书架列表Adapter
 */
public class ChannelShelfAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater listContainer;
	private List<Magazine> listItems;
	SharedPreferences userinfo;
	NetService netService;

	/**
	 * Reads the "userinfo" preferences once; the user id is checked again on each tap, so logging
	 * in later still takes effect.
	 */
	public ChannelShelfAdapter(Context context,List<Magazine> listItems) {
		this.context = context;
		userinfo = context.getSharedPreferences("userinfo", Activity.MODE_PRIVATE );		
		listContainer = LayoutInflater.from(context);
		netService = new NetService(context);
		this.listItems = listItems;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(
						R.layout.grid_item_book, null);
				holder.image = (AsyncImageView) convertView.findViewById(R.id.imageView);
				holder.collectArticleflag = (ImageView) convertView.findViewById(R.id.collectArticleflag);
				holder.delImage = (ImageView) convertView.findViewById(R.id.delImage);
				convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final ListItemView item = new ListItemView();
		// The cover path is captured in a per-bind ListItemView, so each load listener caches the
		// image under this cell's current path.
		Magazine magazine = listItems.get(position);
		item.coverimgurl = magazine.getImage();
	
		// Recycled cells may have shown these flags and another cover, so every bind clears them.
		holder.collectArticleflag.setVisibility(View.GONE);
		holder.delImage.setVisibility(View.GONE);
		holder.image.setUrl(null);
		
			// A non-empty path loads from the network with the path appended to a fixed server
			// prefix; a null path leaves the cell cleared.
			if(item.coverimgurl != null && !item.coverimgurl.equals("") ){			
				holder.image.setUrl("http://203.0.113.10/supersite/" + item.coverimgurl);
			}else if(item.coverimgurl != null){
				// Cached covers are keyed by the path with each "/" turned into "_", for example
				// "covers/2/a.jpg" becomes "covers_2_a.jpg".
				Bitmap bitmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(item.coverimgurl.replaceAll("\\/", "_"));
				if(bitmap != null)
					holder.image.setImageBitmap(bitmap);
			}
		

		holder.image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent();
					String magazinename = listItems.get(position).getMagazinename();
					String catalogid = listItems.get(position).getCatalogid();
					String catid = listItems.get(position).getCatid();
					String magazineid = listItems.get(position).getMagitemid();
					String sourcenum = listItems.get(position).getSourcenum();
					String coverimgurl = listItems.get(position).getImage();
					intent.putExtra("magazineid", magazineid);
					intent.putExtra("catalogid", catalogid);
					intent.putExtra("sourcenum", sourcenum);
					intent.putExtra("catid", catid);	
					intent.setClass(context , BookCoverActivity.class);
					//点击量
					netService.addMagazineClick(Integer.parseInt(magazineid), new CallBackInterface() {
						@Override
						public void onSuccess(int responseType, JSONObject jsonResult,
								JSONArray jsonArray) {
							Log.v("WEBREAD", "杂志点击");
						}
					});
					//阅读记录
					if (!userinfo.getString("userid", "").equals("")) {
						netService.readedArticle(userinfo.getString("userid", ""),
								magazineid,magazinename,sourcenum,coverimgurl,catalogid,listItems.get(position).getCatid(),new CallBackInterface() {
							
							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								Log.v("WEBREAD", "杂志到最新阅读");
							}
						});
					}
					// Starts the activity without waiting for either network call; their callbacks
					// only log.
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);	
						
			}
		});
		holder.image.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
	      
		        @Override
		        public void onLoadingStarted(AsyncImageView imageView) {
		        	
		        }	 
	
		        @Override
		        public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
		        	// Each successful load is stored under the same slash-replaced key that the
		        	// failure path and the empty-path branch read back.
		        	if(context != null && item.coverimgurl != null){
		        		//把图片添加到缓存
		        		CacheService.getInstance(context.getApplicationContext()).imageCache(item.coverimgurl.replaceAll("\\/", "_"), image);
		        	}
		        }
		        @Override
		        public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
		        	// 加载不到图片时,加载缓存中的图片
		        	if(context != null && item.coverimgurl != null){
		        		Bitmap bitmap = CacheService.getInstance(context.getApplicationContext()).getImageInCache(item.coverimgurl.replaceAll("\\/", "_"));
						if(bitmap != null)
							imageView.setImageBitmap(bitmap);
	        		}
		        }
		    });
		return convertView;
	}

	/**
	 * Only coverimgurl is set by getView; collectArticleflag is never assigned here.
	 */
	public final class ListItemView {
		public String coverimgurl;
		public String collectArticleflag;
	}
	
	/**
	 * Caches a cell's view lookups, stored as the cell view's tag.
	 */
	static class ViewHolder {
		AsyncImageView image;
		ImageView collectArticleflag; 
		ImageView delImage;
	}
}
