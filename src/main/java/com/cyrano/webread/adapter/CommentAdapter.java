/*
 * Fills comment rows with the commenter's name, a star rating, the comment text and the date, one
 * row per Comment. It reuses a recycled row when the list passes one.
 */
package com.cyrano.webread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrano.webread.R;
import com.cyrano.webread.model.Comment;

import java.util.List;

/**
 * 评论列表：评论人、评分、内容、时间
 */
public class CommentAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Comment> listItems;

	public CommentAdapter(Context context, List<Comment> listItems) {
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
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.list_item_comment, null);
		}
		// Every field is rewritten on each call, so a recycled row keeps nothing from the comment
		// it showed before.
		Comment comment = listItems.get(position);
		((TextView) convertView.findViewById(R.id.user)).setText(comment.getUser_name());
		// 服务端评分为星数的两倍
		RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating_bar);
		// For example, a rank of "7" gives 3.5 stars and "10" gives 5. A null or non-numeric rank
		// throws out of getView.
		rating.setRating(Float.parseFloat(comment.getComment_rank()) / 2);
		((TextView) convertView.findViewById(R.id.content)).setText(comment.getContent());
		((TextView) convertView.findViewById(R.id.date)).setText(comment.getDateline());
		return convertView;
	}
}
