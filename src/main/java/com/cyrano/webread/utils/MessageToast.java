/*
 * Turns ErrorMessage notifications into short toasts shown in the context given at construction,
 * once this object is added as an observer.
 */
package com.cyrano.webread.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

/**
 * 以Toast显示ErrorMessage的信息
 */
public class MessageToast implements Observer {
	private Context context;

	public MessageToast(Context context) {
		this.context = context;
	}

	@Override
	public void update(Observable observable, Object msg) {
		ToastUtil.showMessage(context, String.valueOf(msg), Toast.LENGTH_SHORT);
	}
}
