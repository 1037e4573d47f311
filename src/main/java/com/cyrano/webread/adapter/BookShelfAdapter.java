/*
 * Grid adapter for a bookshelf of magazines with a shared edit mode. Covers load from the network
 * and are stored in CacheService under the cover path with slashes turned into underscores. When
 * loading fails, the cached bitmap is shown instead. A tap opens BookCoverActivity and reports the
 * click, and a long press turns on delete icons for every item. Deleting an item asks for
 * confirmation and calls the server. On success it patches the cached list response and the cached
 * magazine state so later cached reads leave the item out. refreshData must run before any delete,
 * because the cache rewrite uses the response it stores.
 */
package com.cyrano.webread.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.webread.BookCoverActivity;
import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.model.MagazineState;
import com.cyrano.webread.model.Param;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfAdapter extends BaseAdapter {
	/**
	 * Owned copy that refreshData refills. The positions captured by the click listeners index
	 * into this list.
	 */
	private List<Magazine> listItems = new ArrayList<Magazine>();
	private LayoutInflater listContainer; // 视图容器
	private Context context;
	/**
	 * Last response passed to refreshData. Its "result" is overwritten with the remaining items
	 * after a delete and written back to the cache, and it is null until refreshData runs.
	 */
	JSONObject jsonResultCache;
	/**
	 * "0" blocks edit mode, "1" deletes subscriptions and "2" deletes favorites. With any other
	 * value, confirming a delete does nothing.
	 */
	String type;
	SharedPreferences userinfo;
	NetService netService;
	
	public BookShelfAdapter(Context context,String type) {
		this.type = type;
		this.context = context;
		userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		listContainer = LayoutInflater.from(context);
		netService = new NetService(context);
	}
	
	/**
	 * The passed items become the adapter's items, so resetting their inEdit to "false" leaves
	 * edit mode on every refresh.
	 */
	public void refreshData(List<Magazine> listItems, JSONObject jsonResult) {
		this.jsonResultCache = jsonResult;
		this.listItems.clear();
		this.listItems.addAll(listItems);
		for (int i = 0; i < listItems.size(); i++) {
			listItems.get(i).setInEdit("false");
		}
		notifyDataSetChanged();
	}

	/**
	 * Made fresh for each getView call and captured by that call's load listener. The listener
	 * nulls coverimgurl after caching, so a repeated load-end does not cache again.
	 */
	public final class ListItemView { // 自定义控件集合
		public String coverimgurl;
		public String collectArticleflag;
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

	static class ViewHolder {
		AsyncImageView image;
		ImageView collectArticleflag;
		ImageView delImage;
	}

	public View getView(final int location, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflates and looks up child views only for new rows; recycled rows reuse the holder
		// stored in the view tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.grid_item_book, null);
			holder.image = (AsyncImageView) convertView
					.findViewById(R.id.imageView);
			holder.collectArticleflag = (ImageView) convertView
					.findViewById(R.id.collectArticleflag);
			holder.delImage = (ImageView) convertView
					.findViewById(R.id.delImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ListItemView item = new ListItemView();
		Magazine magazine = listItems.get(location);
		// inEdit must be non-null for this comparison; refreshData sets it for every item.
		if (magazine.getInEdit().equals("true")) {
			holder.delImage.setVisibility(View.VISIBLE);
		} else {
			holder.delImage.setVisibility(View.GONE);
		}
		item.coverimgurl = magazine.getImage();
		item.collectArticleflag = magazine.getCollectArticleflag();
		// Only the value "1" shows the collect marker.
		if (item.collectArticleflag != null
				&& item.collectArticleflag.equals("1")) {
			holder.collectArticleflag.setVisibility(View.VISIBLE);
		} else {
			holder.collectArticleflag.setVisibility(View.GONE);
		}
		// Clearing the URL first stops a recycled row from showing the previous item's cover while
		// the new one loads.
		holder.image.setUrl(null);
		if (item.coverimgurl != null && !item.coverimgurl.equals("")) {
			holder.image.setUrl("http://203.0.113.10/supersite/" + item.coverimgurl);
		} else if (item.coverimgurl != null) {
			Bitmap bitmap = CacheService.getInstance(
					context.getApplicationContext()).getImageInCache(
					item.coverimgurl.replaceAll("\\/", "_"));
			if (bitmap != null) {
				holder.image.setImageBitmap(bitmap);
			}
		}
		holder.image.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {// 长按事件
				// Puts every item, not just the pressed one, into edit mode. The event is consumed
				// in both branches, so a long press never also fires the click.
				if (!type.equals("0")) {
					for (int i = 0; i < listItems.size(); i++) {
						listItems.get(i).setInEdit("true");
					}
					notifyDataSetChanged();
					return true;
				} else
					return true;
			}
		});
		holder.delImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// location is fixed when the row is bound; a delete refreshes the grid so rows
				// rebind with new positions.
				del(location);
			}
		});
		holder.image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redirect(location);
			}
		});
		holder.image
				.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
					public void onLoadingStarted(AsyncImageView img) {
					}

					public void onLoadingEnded(AsyncImageView img, Bitmap b) {
						// After a successful load, the bitmap is stored under the path with
						// slashes replaced, for example "covers/a/b.jpg" becomes "covers_a_b.jpg".
						if (item.coverimgurl != null && context != null) {//取图片成功后存入缓存
							CacheService.getInstance(
									context.getApplicationContext())
									.imageCache(
											item.coverimgurl.replaceAll(
													"\\/", "_"), b);
							item.coverimgurl = null;
						}
					}

					public void onLoadingFailed(AsyncImageView img, Throwable t) {
						// On a network failure, the same underscore key is used to show a
						// previously cached cover.
						if (item.coverimgurl != null && context != null) {//取图片失败后取缓存
							Bitmap bitmap = CacheService.getInstance(
									context.getApplicationContext())
									.getImageInCache(
											item.coverimgurl.replaceAll(
													"\\/", "_"));
							if (bitmap != null) {
								img.setImageBitmap(bitmap);
							}
						}
					}
				});
		return convertView;
	}

	/**
	 * If any item is in edit mode, a tap only clears edit mode and does not open the magazine.
	 */
	private void redirect(int location) {
		boolean hasInEdit = false;
		for (int i = 0; i < listItems.size(); i++) {
			if (listItems.get(i).getInEdit().equals("true")) {
				hasInEdit = true;
				listItems.get(i).setInEdit("false");
				notifyDataSetChanged();
			}
		}
		if (hasInEdit == false) {
			Intent intent = new Intent();
			String magazinename = listItems.get(location).getMagazinename();
			String catalogid = listItems.get(location).getCatalogid();
			String catid = listItems.get(location).getClass_id();
			String magazineid = listItems.get(location).getItem_id();
			String sourcenum = listItems.get(location).getVolume();
			String coverimgurl = listItems.get(location).getImage();
			intent.putExtra("magazineid", magazineid);
			intent.putExtra("catalogid", catalogid);
			intent.putExtra("sourcenum", sourcenum);
			intent.putExtra("catid", catid);
			intent.setClass(this.context, BookCoverActivity.class);
			//杂志点击
			netService.addMagazineClick(
					Integer.parseInt(magazineid),
					new CallBackInterface() {
						public void onSuccess(int responseType,
								JSONObject jsonResult, JSONArray jsonArray) {
							Log.v("WEBREAD","杂志点击");
						}
					});
			// Reading progress is reported only when a user id is stored; the magazine still opens
			// either way.
			if (!userinfo.getString("userid", "").equals("")) {//阅读到最新
				netService.readedArticle(
						userinfo.getString("userid", ""),
						magazineid, magazinename, sourcenum,
						coverimgurl, catalogid,
						listItems.get(location)
								.getClass_id(),
						new CallBackInterface() {
							public void onSuccess(
									int responseType,
									JSONObject jsonResult,
									JSONArray jsonArray) {
								Log.v("WEBREAD","杂志到最新阅读");
							}
						});
			}
			// The cast needs the adapter's context to be an Activity.
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}
	
	private void del(final int location) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确认删除?");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Which server call runs depends on type, so the same dialog serves both the
				// subscription and favorite shelves.
				if (listItems.size() > 0 && type.equals("1")) {
					netService.delSubScribeMagazine(
									userinfo.getString("userid", ""),
									listItems.get(location).getSubcribe_id(),
									listItems.get(location).getCatalogid(), 
									new CallBackInterface() {
										public void onSuccess(
												int responseType,
												JSONObject jsonResult,
												JSONArray jsonArray) {
											try {
												if (jsonResult != null
														&& jsonResult.has("result")
														&& jsonResult.getString("result").equals("true")) {
													// The item is read for the state update before it is
													// removed; after removal the same index would point
													// to the next item.
													updateMagazineStateCache(listItems.get(location).getItem_id(), listItems.get(location).getCatalogid(), "subscribe");
													listItems.remove(location);
													updateSubcribCache();
													notifyDataSetChanged();
												} else {
													// Only the subscription branch reports a failed
													// delete; a failed favorite delete changes nothing
													// on screen.
													ToastUtil.showMessage(context,"删除失败!",Toast.LENGTH_SHORT);
												}
											} catch (JSONException e) {
												throw new RuntimeException(e);
											}
										}
									});
				} else if (listItems.size() > 0 && type.equals("2")) {
					String favoriteId = listItems.get(location).getFavorite_id();
					netService.delCollectMagazine(
									userinfo.getString("userid", ""), 
									favoriteId, 
									listItems.get(location).getItem_id(), 
									new CallBackInterface() {
										public void onSuccess(
												int responseType,
												JSONObject jsonResult,
												JSONArray jsonArray) {
											try {
												if (jsonResult != null
														&& jsonResult.has("result")
														&& jsonResult.getString("result").equals("true")) {
													updateMagazineStateCache(listItems.get(location).getItem_id(), listItems.get(location).getCatalogid(), "favorite");
													listItems.remove(location);
													updateFavoriteCache();
													notifyDataSetChanged();
												}
											} catch (JSONException e) {
												throw new RuntimeException(e);
											}
										}
							});
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				builder.create().cancel();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 更新杂志状态缓存
	 */
	private void updateMagazineStateCache(String magazineid,String catalogid,final String type) {
		// Runs only for a logged-in user. It fetches the current state from the server, clears the
		// relevant flag, and overwrites the cached state response.
		if (userinfo.getBoolean("login_flag", false)) {
			netService.getStatusMagazine(userinfo.getString("userid", ""),magazineid,catalogid,
				new CallBackInterface() {
					public void onSuccess(int responseType,
							JSONObject jsonResult, JSONArray jsonArray) {
						try {
							if (null != jsonResult) {
								Gson gson = new GsonBuilder().disableHtmlEscaping().create();
								// "result" holds a JSON string that is parsed into MagazineState;
								// "0" marks it as no longer subscribed or favorited.
								MagazineState magazineState = gson.fromJson(jsonResult.getString("result"),MagazineState.class);
								if(type.equals("subscribe")){
									magazineState.setIs_subcrite("0");
								}
								if(type.equals("favorite")){
									magazineState.setIs_favorite("0");
								}
								jsonResult.put("result", gson.toJson(magazineState));
								// 与NetService.getStatusMagazine的缓存key一致
								Param param = new Param();
								param.setItem_id(magazineid);
								param.setUser_id(userinfo.getString("userid", ""));
								String key = "http://api.magapp.example/service/service?act=get.magazine.state" + gson.toJson(param);
								CacheService.getInstance(context.getApplicationContext()).cache(key, jsonResult.toString());
							}
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}
				});
		}
	}
	
	/**
	 * 更新缓存
	 */
	private void updateFavoriteCache() {
		// The key is the list URL followed by the Gson JSON of a Param with user_id and
		// favorite_type "2". HTML escaping is turned off so characters such as = are written
		// literally.
		Param param = new Param();
		param.setUser_id(userinfo.getString("userid", ""));
		param.setFavorite_type("2");
		String url = "http://api.magapp.example/service/service?act=get.magazine.item.favorite.list";
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String key = url + gson.toJson(param);
		try {
			// Replaces the cached list with the items left after removal; jsonResultCache must
			// already be set by refreshData.
			jsonResultCache.put("result", gson.toJson(listItems));
			CacheService.getInstance(context.getApplicationContext()).cache(key,
					jsonResultCache.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新缓存
	 */
	private void updateSubcribCache() {
		// Builds the subscription list key the same way, with subcribe_type "1" in place of the
		// favorite type.
		Param param = new Param();
		param.setUser_id(userinfo.getString("userid", ""));
		param.setSubcribe_type("1");
		String url = "http://api.magapp.example/service/service?act=get.magazine.subcribe.list";
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String key = url + gson.toJson(param);
		try {
			jsonResultCache.put("result", gson.toJson(listItems));
			CacheService.getInstance(context.getApplicationContext()).cache(key,
					jsonResultCache.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
