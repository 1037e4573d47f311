/*
 * Builds and shows a toast at once; duration takes a Toast.LENGTH_ constant.
 */
package com.cyrano.webread.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showMessage(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
