/*
 * Shows a user's favorited articles as rows with the article name and a "magazine volume" line,
 * and lets the user open or delete them. A long press puts one row into edit mode by setting its
 * article's IsInEdit flag to "true", which makes getView show that row's delete button. A tap on
 * any row first clears every edit flag; only if none was set does it open ArticleActivity.
 * Deleting goes through a confirm dialog and a server call, and only on success refreshes the
 * article-state cache, removes the row from listItems and idList together, and rewrites the cached
 * favorite list.
 */
package com.cyrano.webread.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.webread.ArticleActivity;
import com.cyrano.webread.R;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Article;
import com.cyrano.webread.model.Param;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章列表Adapter
 */
public class BookTitleListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater listContainer;
	private List<Article> listItems;
	/**
	 * Response object reused as the cached favorite list: updateCache overwrites its "result" with
	 * the current listItems as JSON and stores it.
	 */
	JSONObject jsonResultCache;
	/**
	 * Preferences read for "userid" (empty string when absent) and "login_flag".
	 */
	SharedPreferences userinfo;
	NetService netService;
	
	/**
	 * Built in the same order as listItems and shortened with it on each delete, so the
	 * "currentIndex" extra sent with it is a valid index into this list.
	 */
	private ArrayList<Map<String, String>>  idList = new ArrayList<Map<String, String>>() ;

	/**
	 * Resets every article's edit flag to "false", so each row starts without a delete button and
	 * the equals checks on getIsInEdit have a string to compare.
	 */
	public BookTitleListAdapter(Context context,List<Article> listItems, JSONObject jsonResultCache) {
		this.context = context;
		userinfo = context.getSharedPreferences("userinfo", Activity.MODE_PRIVATE );		
		listContainer = LayoutInflater.from(context);
		netService = new NetService(context);
		this.listItems = listItems;
		this.jsonResultCache = jsonResultCache;
		
		//用于文章跳转
		idList.clear();
		// Copies the fields ArticleActivity needs per article into idList, in the same order as
		// listItems.
		for(int i=0;i<listItems.size();i++){
			listItems.get(i).setIsInEdit("false");
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemid", listItems.get(i).getArticle_id());
			map.put("title", listItems.get(i).getMagazine_name());
			map.put("magazineid", listItems.get(i).getMagazine_id());
			map.put("article_title", listItems.get(i).getArticle_name());
			map.put("sourceHao", listItems.get(i).getVolume());
			idList.add(map);
		}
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

	/**
	 * Inflates a row only when there is no view to reuse; a reused view carries its ViewHolder in
	 * its tag, so the lookups run once per row view.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = listContainer.inflate(
					R.layout.list_item_booktitle, null);
			viewHolder.book_title = (TextView) convertView.findViewById(R.id.book_title);
			viewHolder.book_remark = (TextView) convertView.findViewById(R.id.book_remark);
			viewHolder.article_del_btn = (ImageView) convertView.findViewById(R.id.article_del_btn);
			viewHolder.article_title_layout = (LinearLayout) convertView.findViewById(R.id.article_title_layout);		
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ListItemView item = new ListItemView();
		final Article article = listItems.get(position);
		item.book_title = article.getArticle_name();
		// For example, magazine name "Weekly" and volume "12" show as "Weekly 12".
		item.book_remark = article.getMagazine_name()+" "+article.getVolume();
		
		viewHolder.book_title.setText(item.book_title);
		viewHolder.book_remark.setText(item.book_remark);
		
		// Both branches set visibility, so a reused row never keeps a delete button from another
		// article.
		if(article.getIsInEdit().equals("true")){
			viewHolder.article_del_btn.setVisibility(View.VISIBLE);
		}else{
			viewHolder.article_del_btn.setVisibility(View.GONE);
		}
		
		// 删除
		viewHolder.article_del_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				del(position);
			}
		});

		// 长按编辑
		viewHolder.article_title_layout.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the row's click handler does not also run
			// for it.
			public boolean onLongClick(View v) {
				listItems.get(position).setIsInEdit("true");
				notifyDataSetChanged();
				return true;
			}
		});

		// 点击事件
		viewHolder.article_title_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean hasInEdit = false;
				// listItems 表示文章对象列表
				for (int i = 0; i < listItems.size(); i++) {
					if (listItems.get(i).getIsInEdit().equals("true")) {
						hasInEdit = true;
						listItems.get(i).setIsInEdit("false");
						notifyDataSetChanged(); 						
					}
				}
				// A tap that only ends edit mode does not open the article.
				if (!hasInEdit) {
					Intent intent = new Intent();
					intent.putExtra("magazinename", listItems.get(position).getMagazine_name());
					intent.putExtra("itemid", listItems.get(position).getArticle_id());
					intent.putExtra("magazineid", listItems.get(position).getMagazine_id());
					intent.putExtra("sourceHao", listItems.get(position).getVolume());
					intent.putExtra("article_title", listItems.get(position).getArticle_name());
					// Sends the full idList with this row's index so ArticleActivity can step to
					// neighbouring articles.
					intent.putExtra("idList",idList);
					intent.putExtra("currentIndex", position);
					intent.setClass(context, ArticleActivity.class);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		return convertView;
	}
	
	/**
	 * Shows the confirm dialog; nothing is removed locally until the server reports success.
	 */
	private void del(final int location) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("确认删除?");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String favoriteId = listItems.get(location).getFavorite_id();
				netService.delCollectArticle(favoriteId, userinfo.getString("userid", ""), new CallBackInterface() {
					@Override
					public void onSuccess(int responseType,
							JSONObject jsonResult, JSONArray jsonArray) {
						
						try {
							// Only a "result" equal to the string "true" counts as success; a null
							// response, a missing key or any other value shows the failure toast.
							if (jsonResult != null && jsonResult.has("result") && jsonResult.getString("result").equals("true")) {	
								//修改本地state缓存
                                updateStateCache(listItems.get(location).getArticle_id());
                                //修改列表
								listItems.remove(location);
								idList.remove(location);
								// Runs after both removals so the cached list no longer contains
								// the deleted article.
								updateCache("http://api.magapp.example/service/service?act=get.magazine.item.article.favorite.list"); //网络列表缓存刷新
								notifyDataSetChanged();
							}else{
								ToastUtil.showMessage(context, "删除失败!", Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							// A malformed response is rethrown unchecked rather than reported with
							// a toast.
							throw new RuntimeException(e);
						}
						
					}
				});
				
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
	 * 更新缓存
	 * @param url
	 */
	private void updateCache(String url) {
		// The cache key is the url followed by the JSON of a Param holding the user id and
		// favorite type "3", so each user gets a separate cache entry.
		Param param = new Param();
		param.setUser_id(userinfo.getString("userid", ""));    //用户ID
		param.setFavorite_type("3");                           //收藏
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		final String url_cache = url + gson.toJson(param);
		try {
			jsonResultCache.put("result", gson.toJson(listItems));
			CacheService.getInstance(context.getApplicationContext()).cache(url_cache, jsonResultCache.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}						
	}
	
	
    /**
     * Does nothing unless the user is logged in; otherwise it fetches the article state and stores
     * that response with its "result" replaced by is_favorite "0", under a key built from the
     * article id and user id.
     */
    private void updateStateCache(String itemid){
    	
    	if (userinfo.getBoolean("login_flag", false)) {
			netService.getStatusArticle(userinfo.getString("userid", ""), itemid,  new CallBackInterface() {
				@Override
				public void onSuccess(int responseType, JSONObject jsonResult,
						JSONArray jsonArray) {				
	            	 if (jsonResult != null){	            		 
						Param param = new Param();
						Gson gson = new GsonBuilder().disableHtmlEscaping().create();
						String url = "http://api.magapp.example/service/service?act=get.article.state";
						param.setArticle_id(itemid);
						param.setUser_id(userinfo.getString("userid", ""));
						final String url_cache = url + gson.toJson(param);	
						try {						
							JSONObject notFavorite = new JSONObject("{\"is_favorite\":\"0\"}");
							jsonResult.put("result", notFavorite);
							CacheService.getInstance(context.getApplicationContext()).cache(url_cache, jsonResult.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            	}
				}				
			});
		}	
    	
    }
    
	/**
	 * Holds the two strings a row displays before they are set on its TextViews.
	 */
	public final class ListItemView {
		public String book_title;
		public String book_remark;

	}
	
	
	/**
	 * Caches a row's view lookups, stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView book_title;
		TextView book_remark;
		ImageView article_del_btn;
		LinearLayout article_title_layout;
	}

}
