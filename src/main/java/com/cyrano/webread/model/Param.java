/*
 * Callers set only the fields a request needs. The JSON keys are the field names exactly as
 * written, so renaming a field changes the key the server receives. For example, setUser_id("7")
 * and setFavorite_type("3") alone give {"user_id":"7","favorite_type":"3"}. Every field is a
 * String, numbers included, and the class has setters only.
 */
package com.cyrano.webread.model;

/**
 * 请求参数，由Gson转为"param"的JSON；未设置的字段不出现在JSON中
 */
public class Param {

	private String user_id;
	private String favorite_type;
	private String recentlyread_type;
	private String subcribe_type;
	private String keywords;
	/**
	 * num and nums are separate keys; setting one leaves the other unset.
	 */
	private String num;
	private String class_id;
	private String item_id;
	private String magazine_id;
	/**
	 * password and newpassword are separate keys, so one request can carry both.
	 */
	private String password;
	private String user_name;
	private String newpassword;
	private String email;
	private String article_id;
	private String share_type;
	private String log_type;
	private String comment_type;
	private String nums;
	private String comment_rank;
	private String content;
	private String favorite_id;
	private String subcribe_id;
	private String magazine_article_id;

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setFavorite_type(String favorite_type) {
		this.favorite_type = favorite_type;
	}

	public void setRecentlyread_type(String recentlyread_type) {
		this.recentlyread_type = recentlyread_type;
	}

	public void setSubcribe_type(String subcribe_type) {
		this.subcribe_type = subcribe_type;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public void setMagazine_id(String magazine_id) {
		this.magazine_id = magazine_id;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setNewpassword(String newpassword) {
		this.newpassword = newpassword;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}

	public void setShare_type(String share_type) {
		this.share_type = share_type;
	}

	public void setLog_type(String log_type) {
		this.log_type = log_type;
	}

	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}

	public void setNums(String nums) {
		this.nums = nums;
	}

	public void setComment_rank(String comment_rank) {
		this.comment_rank = comment_rank;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFavorite_id(String favorite_id) {
		this.favorite_id = favorite_id;
	}

	public void setSubcribe_id(String subcribe_id) {
		this.subcribe_id = subcribe_id;
	}

	public void setMagazine_article_id(String magazine_article_id) {
		this.magazine_article_id = magazine_article_id;
	}
}
