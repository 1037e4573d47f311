/*
 * Repeats one request on its own thread. When the reply has no error_msg key, its JSON text goes
 * to the cache under key. Failed replies leave the cache alone, and nothing is reported back to
 * the caller.
 */
package com.cyrano.webread.net;

import android.content.Context;

import com.cyrano.webread.db.CacheService;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 后台刷新缓存：重新请求url，成功时以key更新缓存，下次读取得到新数据
 */
public class CacheThread extends Thread {
	private Context context;
	private String url;
	private List<NameValuePair> params;
	private int type;
	private String key;

	public CacheThread(Context context, String url, List<NameValuePair> params, int type,
			int responseType, String key, CallBackInterface callBack) {
		this.context = context;
		this.url = url;
		this.params = params;
		this.type = type;
		this.key = key;
	}

	@Override
	public void run() {
		JSONObject jsonObject = HttpConManager.getInstance().getJSONObjectData(url, type, params);
		// HttpConManager marks each failure it catches with error_msg, so those replies are not
		// cached.
		if (!jsonObject.has("error_msg")) {
			CacheService.getInstance(context.getApplicationContext()).cache(key, jsonObject.toString());
		}
	}
}
