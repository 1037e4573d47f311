/*
 * One method receives the reply; responseType tells the receiver which request it answers.
 */
package com.cyrano.webread.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求回调，在主线程中调用
 */
public interface CallBackInterface {
	void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray);
}
