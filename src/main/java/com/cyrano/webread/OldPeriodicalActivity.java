/*
 * Lists earlier issues of one magazine. Each time the activity resumes, initData shows a progress
 * dialog and reads catalogid, catid and the magazine name from the starting intent. It then
 * reloads the issues through getPassMagazine, refilling the list the adapter shows. Tapping an
 * issue sends a click-count request and a recent-reading record for the user id saved in the
 * "userinfo" preferences, then opens BookCoverActivity with that issue's ids.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.adapter.IndexListAdapter;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 往期杂志
 * 
 */
public class OldPeriodicalActivity extends Activity {

	private TextView goback;
	private ListView listview;
	private NetService netService;
	private IndexListAdapter indexListAdapter;
	SharedPreferences userinfo;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Magazine> list;
	private TextView magazine_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_oldperiodical);

		// initView must run before onResume calls initData, because initData uses the dialog, list
		// and views created there.
		initView();
		initHandler();
	}

	private void initView() {

		userinfo = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);

		progressDialog = new ProgressDialog(OldPeriodicalActivity.this);
		progressDialog.setMessage("数据加载中...");

		netService = new NetService(getApplicationContext());

		list = new ArrayList<Magazine>();
		listview = (ListView) findViewById(R.id.listview);

		indexListAdapter = new IndexListAdapter(OldPeriodicalActivity.this,
				list);
		listview.setAdapter(indexListAdapter);

		goback = (TextView) findViewById(R.id.goback);

		magazine_name = (TextView) findViewById(R.id.magazine_name);

	}

	/**
	 * Created in initView. It is shown when loading starts, hidden when a reply arrives, and
	 * dismissed on every pause.
	 */
	private ProgressDialog progressDialog;

	private void initData() {

		// The guard stops a second show call if the dialog is still up when initData runs again.
		if(!progressDialog.isShowing()){	
			progressDialog.show();
		}
	
		String catalogid = getIntent().getStringExtra("catalogid");
		String catid = getIntent().getStringExtra("catid");
		// The extra key is read exactly as written here, so the launching code must use the same
		// spelling.
		String magazinename = getIntent().getStringExtra("managzinename");
		magazine_name.setText(magazinename);

		netService.getPassMagazine(catalogid, catid, new CallBackInterface() {

			@Override
			public void onSuccess(int responseType, JSONObject jsonObject,
					JSONArray jsonArray) {
				if (jsonObject != null) {

					if (jsonObject.has("result")) {
						// The list is cleared only when the reply has "result". Otherwise the rows
						// already shown remain.
						list.clear();
						Gson gson = new GsonBuilder().disableHtmlEscaping()
								.create();

						try {
							list.addAll(gson
									.fromJson(jsonObject.getString("result"),
											new TypeToken<List<Magazine>>() {
											}.getType()));
						} catch (JSONException e) {

							throw new RuntimeException(e);
						}

						// The adapter must be told about the change because its list was modified
						// in place.
						indexListAdapter.notifyDataSetChanged();
					}
				}
				
				// The dialog is hidden whenever onSuccess runs, even if the reply had no result.
				progressDialog.hide();
			}

		});
	}

	@Override
	protected void onPause() {
		// The next onResume shows the dialog again through initData.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onPause();
		MobclickAgent.onPause(OldPeriodicalActivity.this);
	}

	@Override
	protected void onResume() {
		// This runs on every resume, so returning from BookCoverActivity reloads the list.
		initData();
		super.onResume();
		MobclickAgent.onResume(OldPeriodicalActivity.this);
	}

	private void initHandler() {

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// position indexes list directly because the adapter shows that same list.
				intent.putExtra("magazineid", list.get(position).getMagitemid());
				intent.putExtra("catalogid", list.get(position).getCatalogid());
				intent.putExtra("sourcenum", list.get(position).getSourcenum());
				intent.putExtra("catid", list.get(position).getCatid());
				intent.setClass(OldPeriodicalActivity.this,
						BookCoverActivity.class);

				// 增加点击量
				netService.addMagazineClick(
						Integer.parseInt(list.get(position).getMagitemid()),
						new CallBackInterface() {

							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {
								// 点击量+1

								Log.v("WEBREAD", "杂志点击");
							}
						});
				
	                
				// 记录到最新阅读
				netService.readedArticle(userinfo.getString("userid", ""), list
						.get(position).getMagitemid(), list.get(position)
						.getMagazinename(),
						list.get(position).getSourcenum(), list.get(position)
								.getImage(), list.get(position).getCatalogid(),
						list.get(position).getCatid(),
						new CallBackInterface() {

							@Override
							public void onSuccess(int responseType,
									JSONObject jsonResult, JSONArray jsonArray) {

								Log.v("WEBREAD", "杂志到最新阅读");
							}

						});

				// Both requests are only started before the new screen opens, and their callbacks
				// do nothing but log.
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OldPeriodicalActivity.this.finish();
				OldPeriodicalActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The same reverse slide as goback is used, so Back and the on-screen control look alike.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
