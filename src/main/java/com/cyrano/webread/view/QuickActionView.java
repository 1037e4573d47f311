/*
 * Wraps a popup grid as a DialogInterface. Create it with Builder(anchor), give it an adapter, a
 * column count and a listener, then call show to drop it below the anchor. A tapped cell reaches
 * the listener with this object and the cell's position, so the listener can dismiss it. cancel
 * and dismiss both close the popup.
 */
package com.cyrano.webread.view;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.cyrano.webread.R;

/**
 * 频道菜单：在锚点控件旁弹出的格子列表，点击一格时回调监听器
 */
public class QuickActionView implements DialogInterface {
	private View anchor;
	private PopupWindow popupWindow;
	private GridView grid;
	private DialogInterface.OnClickListener listener;

	private QuickActionView(View anchor) {
		this.anchor = anchor;
		View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.channel_menu, null);
		grid = (GridView) content.findViewById(R.id.channel_grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a listener, taps are ignored; the listener can be set any time before a
				// tap.
				if (listener != null) {
					listener.onClick(QuickActionView.this, position);
				}
			}
		});
		// The popup is full width and as tall as its content. It is focusable, so it takes key
		// events such as back while open.
		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 有背景时点击弹窗外部可关闭
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
	}

	public static QuickActionView Builder(View anchor) {
		return new QuickActionView(anchor);
	}

	public void setAdapter(ListAdapter adapter) {
		grid.setAdapter(adapter);
	}

	public void setNumColumns(int numColumns) {
		grid.setNumColumns(numColumns);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		popupWindow.showAsDropDown(anchor);
	}

	@Override
	public void dismiss() {
		popupWindow.dismiss();
	}

	@Override
	public void cancel() {
		dismiss();
	}
}
