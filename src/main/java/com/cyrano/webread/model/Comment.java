/*
 * Keeps every value as the string received, including comment_rank, which the list parses as a
 * number and halves for display.
 */
package com.cyrano.webread.model;

/**
 * 一条评论：评论人、评分、内容、时间
 */
public class Comment {

	private String user_name;
	private String comment_rank;
	private String content;
	private String dateline;

	public String getUser_name() {
		return user_name;
	}

	public String getComment_rank() {
		return comment_rank;
	}

	public String getContent() {
		return content;
	}

	public String getDateline() {
		return dateline;
	}
}
