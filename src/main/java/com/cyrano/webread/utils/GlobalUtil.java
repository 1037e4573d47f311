/*
 * Provides two static helpers: an MD5 digest of a string's UTF-8 bytes and an exit confirmation
 * dialog.
 */
package com.cyrano.webread.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GlobalUtil {

	/**
	 * 字符串的MD5摘要
	 */
	public static byte[] getMD5(String str) {
		try {
			// Returns the raw 16 bytes, not hex text. Java platforms must provide MD5 and UTF-8,
			// so the rethrows are not expected to run.
			return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 主界面按返回键时询问是否退出
	 */
	public static void back(final Activity activity) {
		// Only confirm finishes the activity; cancel just closes the dialog.
		new AlertDialog.Builder(activity).setTitle("确定退出吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
