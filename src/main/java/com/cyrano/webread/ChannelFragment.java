/*
 * Shows the magazines of one category in a grid, under the category name. The category id and name
 * are kept in the fragment arguments and read back in onCreateView, so a fragment re-created
 * through the no-argument constructor still has them. onActivityCreated looks up the views,
 * requests the category's magazines and binds the parsed list with a ChannelShelfAdapter. Tapping
 * a magazine counts a click, records a recently read entry when a user id is stored, and opens
 * BookCoverActivity.
 */
package com.cyrano.webread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.webread.adapter.ChannelShelfAdapter;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于fragment实现的频道页面，频道名称以及频道所包含的杂志
 * 都是由传的参数跟服务端请求返回
 * 
 *
 */
public class ChannelFragment extends Fragment{
	/**
	 * Shown as the channel title only; it plays no part in the request.
	 */
	String name;
	//杂志分类ID
	String catid;
	NetService netService;
	ChannelShelfAdapter adapter;
	//类型标题
	TextView channel_name;
	//杂志列表
	GridView gridView;
	/**
	 * Replaced by the parsed reply. The click listener indexes it by position, so it must be the
	 * same list the adapter shows.
	 */
	List<Magazine>list;
	//加载进度框
	private ProgressDialog progressDialog;
	SharedPreferences userinfo;
	/**
	 * 恢复界面时由系统调用，频道ID与名称取自参数
	 */
	public ChannelFragment(){
	}
	/**
	 * catid selects which magazines are requested, and name is only shown as the channel title.
	 * Both are kept in the arguments too, so a restored fragment has them.
	 */
	public ChannelFragment(String catid,String name){
		//传值为频道ID以及频道名称
		this.catid=catid;
		this.name=name;
		Bundle args=new Bundle();
		args.putString("catid", catid);
		args.putString("name", name);
		setArguments(args);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Overwrites the fields from the arguments, so both constructors end in the same state.
		catid=getArguments().getString("catid");
		name=getArguments().getString("name");
		return inflater.inflate(R.layout.activity_channel, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//初始化View组件
		initView();
		//加载数据
		initData();
		//初始化事件监听
		initHandler();
		super.onActivityCreated(savedInstanceState);
	}

	private void initHandler() {
		//列表项点击触发的事件
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				Intent intent = new Intent();
				//杂志名称
				String magazinename=list.get(position).getMagazinename();
				//期刊ID
				String catalogid=list.get(position).getCatalogid();
				//杂志分类ID
				String catid=list.get(position).getCatid();
				// Later passed to Integer.parseInt for the click count, so a non-numeric id throws
				// NumberFormatException there.
				String magazineid=list.get(position).getMagitemid();
				//杂志文献总数
				String sourcenum=list.get(position).getSourcenum();
				//封面
				String coverimgurl=list.get(position).getImage();
				// Only these four values reach the cover screen. The name and cover image are used
				// only in the recently read record.
				intent.putExtra("magazineid", magazineid);
				intent.putExtra("catalogid", catalogid);
				intent.putExtra("sourcenum", sourcenum);
				intent.putExtra("catid", catid);
				intent.setClass(getActivity(), BookCoverActivity.class);
				//添加该杂志的点击量
				netService.addMagazineClick(Integer.parseInt(magazineid), new CallBackInterface() {
					@Override
					public void onSuccess(int responseType ,JSONObject jsonResult,JSONArray jsonArray) {
						Log.v("WEBREAD", "杂志点击");
					}
				});
				// Both requests run without waiting for their replies; the cover screen opens at
				// once. An empty user id skips the recently read record.
				if(!userinfo.getString("userid","").equals("")){
					//添加用户最近阅读的杂志
					netService.readedArticle(userinfo.getString("userid",""),magazineid, magazinename, sourcenum, coverimgurl, catalogid,list.get(position).getCatid(), new CallBackInterface() {
						@Override
						public void onSuccess(int responseType ,JSONObject jsonResult,JSONArray jsonArray) {
							Log.v("WEBREAD", "杂志到最新阅读");
						}
					});
				}
				//弹出该杂志的封面信息
				startActivity(intent);
				// Called right after startActivity so the slide animation applies to that
				// transition.
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	private void initView() {
		// Runs from onActivityCreated, because these lookups go through the activity and need its
		// layout to be in place.
		userinfo=getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setMessage("数据加载中...");
		netService=new NetService(getActivity());
		channel_name=(TextView) getActivity().findViewById(R.id.channel_name);
		gridView=(GridView) getActivity().findViewById(R.id.gridView);
	}

	private void initData() {
		list=new ArrayList<Magazine>();
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		channel_name.setText(name);
		netService.getMagazineByCategoryId(catid,
		new CallBackInterface() {
			@Override
			public void onSuccess(int responseType ,JSONObject jsonResult,JSONArray jsonArray) {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				// Skips binding when the fragment has been detached before the reply arrives.
				if(jsonResult != null && jsonResult.has("result") && getActivity()!= null){
					try {
						list=gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Magazine>>() {
                        }.getType());
					} catch (JsonSyntaxException e) {
						throw new RuntimeException(e);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				    // A new adapter is made for each reply; the grid shows nothing until the first
				    // one arrives.
				    adapter=new ChannelShelfAdapter(getActivity(), list);
				    gridView.setAdapter(adapter);
				}
				// Runs even when the reply has no "result".
				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		progressDialog.dismiss();
		System.gc();
		super.onDestroy();
	}
}
