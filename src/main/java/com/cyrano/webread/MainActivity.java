/*
 * Hosts five bottom tabs and swaps the fragment in R.id.container when they are tapped. A "tab"
 * extra picks the starting fragment: "bookshelf" or "account" select those fragments, and any
 * other value, or no extra, selects the home page. The bookshelf and account tabs need login_flag
 * in the "userinfo" preferences. Without it, a tap opens LoginActivity with the tab name as an
 * extra, and LoginActivity reopens this activity on that tab after login. The channel tab shows a
 * two-column category menu. initData loads its list once, and if the list arrives after the tab
 * was tapped, the reply callback opens the menu then.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.adapter.ChannelNameGridAdapter;
import com.cyrano.webread.model.Category;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.GlobalUtil;
import com.cyrano.webread.view.QuickActionView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * After each tab switch, exactly one of these five views is left selected. initData checks
	 * tab_channel's selected state to decide whether to open the late-arriving menu.
	 */
	RelativeLayout tab_index;
	RelativeLayout tab_channel;
	RelativeLayout tab_bookshelf;
	RelativeLayout tab_account;
	RelativeLayout tab_search;
	/**
	 * Only login_flag is read here; LoginActivity writes it.
	 */
	SharedPreferences userinfo;
	/**
	 * Rebuilt each time showChannelMenu runs.
	 */
	QuickActionView qa;

	/**
	 * Stays null until the category reply parses. showChannelMenu may append a padding entry to
	 * it.
	 */
	private List<Category> menuList;
	private ChannelNameGridAdapter channelNameGridAdapter;

	Button indexButton;

	private NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tab_index = (RelativeLayout) findViewById(R.id.tab_index);
		tab_index.setOnClickListener(this);

		tab_channel = (RelativeLayout) findViewById(R.id.tab_channel);
		tab_channel.setOnClickListener(this);

		tab_bookshelf = (RelativeLayout) findViewById(R.id.tab_bookshelf);
		tab_bookshelf.setOnClickListener(this);

		tab_account = (RelativeLayout) findViewById(R.id.tab_account);
		tab_account.setOnClickListener(this);

		tab_search = (RelativeLayout) findViewById(R.id.tab_search);
		tab_search.setOnClickListener(this);

		netService = new NetService(getApplicationContext());

		userinfo = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);

		// Null when the activity was started without the extra.
		String tab = getIntent().getStringExtra("tab");
		FragmentManager fragmentManager = getSupportFragmentManager();
		// One transaction is begun here, and exactly one branch below commits it.
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		if (tab != null && !tab.equals("")) {
			if (tab.equals("bookshelf")) {

				// 设置选中状态
				tab_index.setSelected(false);
				tab_bookshelf.setSelected(true);
				tab_account.setSelected(false);
				tab_search.setSelected(false);
				tab_channel.setSelected(false);

				// This branch does not check login_flag. LoginActivity sends "bookshelf" only
				// after it has saved the login.
				BookSelfFragment fragment = new BookSelfFragment();
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				fragmentTransaction.commit();
				
			} else if (tab.equals("account")) {
				// 设置选中状态
				tab_index.setSelected(false);
				tab_bookshelf.setSelected(false);
				tab_account.setSelected(true);
				tab_search.setSelected(false);
				tab_channel.setSelected(false);

				AccountFrament fragment = new AccountFrament();
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				fragmentTransaction.commit();
			} else {
				// 设置选中状态
				tab_index.setSelected(true);
				tab_bookshelf.setSelected(false);
				tab_account.setSelected(false);
				tab_search.setSelected(false);
				tab_channel.setSelected(false);

				// 设置fragment
				HomePageFragment fragment = new HomePageFragment();
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				fragmentTransaction.commit();
			}
		} else {
			// 设置选中状态
			tab_index.setSelected(true);
			tab_bookshelf.setSelected(false);
			tab_account.setSelected(false);
			tab_search.setSelected(false);
			tab_channel.setSelected(false);

			// 设置fragment
			HomePageFragment fragment = new HomePageFragment();
			fragmentTransaction.replace(R.id.container, fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
			fragmentTransaction.commit();
		}

		// The category request starts after the first fragment commit. The menu only shows once
		// this list has arrived.
		initData();
	}

	private void initData() {

		netService.getCategory(new CallBackInterface() {

			@Override
			public void onSuccess(int responseType, JSONObject jsonResult,
					JSONArray jsonArray) {

				// A reply without "result" leaves menuList as it was, which is null on the first
				// load.
				if (jsonResult != null && jsonResult.has("result")) {
					Gson gson = new GsonBuilder().disableHtmlEscaping()
							.create();

					try {
						// A parse failure is only printed and leaves menuList unchanged. A null
						// list means the channel tab then shows no menu.
						menuList = gson.fromJson(
								jsonResult.getString("result"),
								new TypeToken<List<Category>>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 频道数据返回前已点了频道
					if (menuList != null && tab_channel.isSelected()) {
						// The transaction from the earlier tap went into showChannelMenu while the
						// list was still null and was never used, so a new one is begun here.
						showChannelMenu(tab_channel, getSupportFragmentManager().beginTransaction());
					}
				}

			}

		});
	}

	/**
	 * The given transaction is committed only when the user picks an entry with a catid.
	 * Dismissing the menu some other way leaves it uncommitted and the current fragment stays.
	 */
	private void showChannelMenu(View item,
			final FragmentTransaction fragmentTransaction) {
		// 频道数据尚未返回时不显示，返回后initData中再显示

		qa = QuickActionView.Builder(item);

		// 两列显示，数量为奇数时补一个空项
		if (menuList != null) {
			// The grid has two columns, so an odd count is padded. With 7 categories one empty
			// Category is added to make 8, which fills four rows. Because the shared list itself
			// grows, later calls see an even size and add nothing.
			if (menuList.size() % 2 != 0) {
				Category category = new Category();
				category.setName("");
				menuList.add(category);
			}
		}

		if (menuList != null) {
			channelNameGridAdapter = new ChannelNameGridAdapter(this, menuList);
			qa.setAdapter(channelNameGridAdapter);
			qa.setNumColumns(2);

			qa.setOnClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// which indexes menuList directly because the adapter shows that same list.
					// Entries with a null catid, such as a padding item, open nothing.
					if (menuList.get(which).getCatid() != null) {

						String catid = menuList.get(which).getCatid();
						String catname = menuList.get(which).getName();

						// The fragment gets the chosen category's id and display name.
						ChannelFragment fragment = new ChannelFragment(catid,
								catname);
						fragmentTransaction.replace(R.id.container, fragment);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
						fragmentTransaction.commit();
					}

					// The menu closes whether or not a category was opened.
					dialog.dismiss();
				}
			});
			qa.show();
		}

	}

	@Override
	public void onClick(View v) {

		// A new transaction is begun on every tap. Branches that leave the screen as it is, such
		// as the login redirect or a dismissed channel menu, never commit it.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		if (v.getId() == R.id.tab_index) {
			// 设置选中状态
			tab_index.setSelected(true);
			tab_bookshelf.setSelected(false);
			tab_account.setSelected(false);
			tab_search.setSelected(false);
			tab_channel.setSelected(false);

			// 设置fragment
			HomePageFragment fragment = new HomePageFragment();
			fragmentTransaction.replace(R.id.container, fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
			fragmentTransaction.commit();

		} else if (v.getId() == R.id.tab_channel) {
			// 设置选中状态
			tab_index.setSelected(false);
			tab_bookshelf.setSelected(false);
			tab_account.setSelected(false);
			tab_search.setSelected(false);
			tab_channel.setSelected(true);

			// The channel tab is marked selected before the menu is built. If menuList is still
			// null nothing appears now, and initData's callback uses this selected state to show
			// the menu later.
			showChannelMenu(v, fragmentTransaction);

		} else if (v.getId() == R.id.tab_bookshelf) {
			// Defaults to false when no login has been stored.
			if (userinfo.getBoolean("login_flag", false)) {
				// 设置选中状态
				tab_index.setSelected(false);
				tab_account.setSelected(false);
				tab_bookshelf.setSelected(true);
				tab_search.setSelected(false);
				tab_channel.setSelected(false);

				BookSelfFragment fragment = new BookSelfFragment();
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				fragmentTransaction.commit();
			} else {
				Intent intent = new Intent();
				// LoginActivity reads this extra to reopen this activity on the bookshelf tab
				// after login. The selected tab does not change here.
				intent.putExtra("tab", "bookshelf");
				intent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				MainActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		} else if (v.getId() == R.id.tab_account) {
			if (userinfo.getBoolean("login_flag", false)) {
				// 设置选中状态
				tab_index.setSelected(false);
				tab_bookshelf.setSelected(false);
				tab_account.setSelected(true);
				tab_search.setSelected(false);
				tab_channel.setSelected(false);

				AccountFrament fragment = new AccountFrament();
				fragmentTransaction.replace(R.id.container, fragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				fragmentTransaction.commit();
			} else {
				Intent intent = new Intent();
				intent.putExtra("tab", "account");
				intent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				MainActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		} else if (v.getId() == R.id.tab_search) {
			// 设置选中状态
			tab_index.setSelected(false);
			tab_bookshelf.setSelected(false);
			tab_account.setSelected(false);
			tab_search.setSelected(true);
			tab_channel.setSelected(false);

			SearchFragment fragment = new SearchFragment();
			fragmentTransaction.replace(R.id.container, fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so what Back does here is decided entirely by GlobalUtil.back.
		GlobalUtil.back(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call in onResume.
		MobclickAgent.onPause(MainActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(MainActivity.this);
	}
}
