/*
 * Shows the signed-in user's account page: the layout is inflated, then, once the host activity
 * exists, the views are looked up, the user's share and comment counts are fetched over the
 * network, and click handlers for logging out, switching account and changing password are
 * attached. The private "userinfo" preferences are the shared state: they are read when the page
 * loads and cleared on logout. initView must run before initData and initHandler, because both use
 * the view fields it fills.
 */
package com.cyrano.webread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFrament extends Fragment{
	private SharedPreferences userinfo;
	private TextView username,email,share_count,comment,cancel,version_text;
	private RelativeLayout change_account_layout,change_password_layout;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_resetaccount, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// The preferences must be loaded before initData, which reads "userid", "username" and
		// "email" from them.
		userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		initView();
		initData();
		initHandler();
		super.onActivityCreated(savedInstanceState);
	}

	private void initData() {
		NetService netService = new NetService(getActivity());
		CallBackInterface callBack = new CallBackInterface() {
			
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				try {
					// A null result leaves every view unchanged.
					if(null != jsonResult){
						if(jsonResult.has("result")){

							username.setText(userinfo.getString("username", ""));
							email.setText(userinfo.getString("email", ""));
							// Both counts come from the nested "result" object; a missing key
							// there throws JSONException, which is rethrown unchecked.
							share_count.setText(jsonResult.getJSONObject("result").getString("share_count"));
							comment.setText(jsonResult.getJSONObject("result").getString("comment_count"));
						}else{
							// No statistics returned: show zero counts
							username.setText(userinfo.getString("username", ""));
							email.setText(userinfo.getString("email", ""));
							share_count.setText("0");
							comment.setText("0");
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				
			}
		};
		// If no "userid" is stored, the request is still sent with an empty id.
		netService.getUserInfo(userinfo.getString("userid", ""), callBack);
	}

	private void initView() {
		// Lookups go through the activity's view tree, so the fragment's inflated layout must
		// already be attached; that is why this runs from onActivityCreated rather than
		// onCreateView.
		cancel = (TextView) getActivity().findViewById(R.id.cancel);
		change_account_layout = (RelativeLayout) getActivity().findViewById(R.id.change_account_layout);
		change_password_layout = (RelativeLayout) getActivity().findViewById(R.id.change_password_layout);
		username = (TextView) getActivity().findViewById(R.id.username);
		email = (TextView) getActivity().findViewById(R.id.email);
		share_count = (TextView) getActivity().findViewById(R.id.share_count);
		comment = (TextView) getActivity().findViewById(R.id.comment_count);
		version_text = (TextView) getActivity().findViewById(R.id.version_text);
		version_text.setText(Constants.VERSION_STR);
	}
	
	private void initHandler() {
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Log out: clear the stored user and return to the main screen
				userinfo.edit().putString("userid", "").putString("username", "").putBoolean("login_flag", false).commit();
				Intent intent = new Intent();
				intent.setClass(getActivity(), MainActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		change_account_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The stored user stays as it is when the login screen opens.
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		change_password_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ResetPasswordActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
