/*
 * Supplies channel grid cells, one per Category, each showing the category name as plain text. As
 * a BaseAdapter it fits QuickActionView.setAdapter, which accepts any ListAdapter.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.webread.R;
import com.cyrano.webread.model.Category;

import java.util.List;

/**
 * 频道菜单的格子，每格一个分类名
 */
public class ChannelNameGridAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Category> listItems;

	public ChannelNameGridAdapter(Context context, List<Category> listItems) {
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, not catid values.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// With a null parent, the layout_ attributes on the cell's root are ignored and the
			// grid supplies its own layout params.
			convertView = listContainer.inflate(R.layout.grid_item_channel, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.channel_name);
		name.setText(listItems.get(position).getName());
		return convertView;
	}
}
