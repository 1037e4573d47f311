/*
 * Sends a request as a URL-encoded form POST and parses the reply as one JSON object. Any failure
 * comes back as an object holding only error_msg, so callers check for that key instead of
 * catching exceptions.
 */
package com.cyrano.webread.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以POST表单方式请求服务端，返回JSON对象；失败时返回含error_msg的对象
 */
public class HttpConManager {
	private static HttpConManager instance = new HttpConManager();

	private HttpConManager() {
	}

	public static HttpConManager getInstance() {
		return instance;
	}

	public JSONObject getJSONObjectData(String url, int type, List<NameValuePair> params) {
		try {
			// Pairs are joined in list order; for example, (a,1),(b,"x y") gives a=1&b=x+y. A null
			// name or value makes encode throw, which ends in the network error message.
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as a server error that includes the status
			// code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return error("服务器错误(" + conn.getResponseCode() + ")");
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// A reply that is a JSON array, or not JSON at all, throws JSONException and becomes
			// the data error message.
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (JSONException e) {
			return error("服务器返回数据错误");
		} catch (Exception e) {
			// Timeouts (10 s to connect, 20 s to read) and I/O failures land here.
			return error("网络连接失败,请稍后重试");
		}
	}

	private static JSONObject error(String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("error_msg", msg);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return json;
	}
}
