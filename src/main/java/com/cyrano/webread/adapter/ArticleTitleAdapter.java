/*
 * Feeds article titles to a list view, one row per Article, and reuses recycled rows. Each subject
 * is rendered as HTML, so markup such as <b> shows as formatting.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.webread.R;
import com.cyrano.webread.model.Article;

import java.util.List;

/**
 * 期刊封面页的文章标题列表，标题按HTML显示
 */
public class ArticleTitleAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Article> listItems;

	public ArticleTitleAdapter(Context context, List<Article> listItems) {
		listContainer = LayoutInflater.from(context);
		// The adapter keeps the caller's list itself, so later changes to that list need
		// notifyDataSetChanged before they are shown.
		this.listItems = listItems;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow an article if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.list_item_chapters, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.chapters_name);
		name.setText(Html.fromHtml(listItems.get(position).getSubject()));
		return convertView;
	}
}
