/*
 * Carries one article's data as private String fields, each with a plain getter and setter and no
 * other logic. No method checks, trims or converts a value, so every value stays text as given and
 * each field is null until its setter runs.
 */
package com.cyrano.webread.model;

public class Article {
	// 杂志ID
	private String magazine_id;
	/**
	 * item_id, itemid, magitemid and article_id are four separate fields; setting one leaves the
	 * others untouched, so callers must read the one that was filled.
	 */
	private String item_id;
	private String article_name;
	/**
	 * magazinename and magazine_name further down are likewise independent fields with their own
	 * accessors.
	 */
	private String magazinename;
	private String magitemid;
	/**
	 * subject and message are plain text holders; this class neither parses nor escapes them.
	 */
	private String subject;
	private String message;
	private String itemid;
	/**
	 * sourceHao, sourcepage, sourcename and source_page_num are each stored on their own, and
	 * nothing here ties them together.
	 */
	private String sourceHao;
	private String sourcepage;

	private String sourcename;
	private String source_page_num;
	private String picid;
	private String favorite_id;

	/**
	 * isInEdit, is_favorite and is_view hold flag values as Strings, not booleans, so any test on
	 * them must compare text.
	 */
	private String isInEdit;
	private String is_favorite;
	private String is_view;

	/**
	 * dateline is kept as raw text with no parsing or format check.
	 */
	private String dateline;
	private String volume;

	private String article_id;
	private String magazine_name;

	/**
	 * state_message has no link to the other fields; it is set and read only through its own
	 * accessors.
	 */
	private String state_message;
	
	public String getState_message() {
		return state_message;
	}

	public void setState_message(String state_message) {
		this.state_message = state_message;
	}

	public String getIs_view() {
		return is_view;
	}

	public void setIs_view(String is_view) {
		this.is_view = is_view;
	}

	public String getMagazine_name() {
		return magazine_name;
	}

	public void setMagazine_name(String magazine_name) {
		this.magazine_name = magazine_name;
	}

	public String getArticle_id() {
		return article_id;
	}

	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}

	public String getMagazine_id() {
		return magazine_id;
	}

	public void setMagazine_id(String magazine_id) {
		this.magazine_id = magazine_id;
	}

	public String getItem_id() {
		return item_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public String getArticle_name() {
		return article_name;
	}

	public void setArticle_name(String article_name) {
		this.article_name = article_name;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getSource_page_num() {
		return source_page_num;
	}

	public void setSource_page_num(String source_page_num) {
		this.source_page_num = source_page_num;
	}

	public String getFavorite_id() {
		return favorite_id;
	}

	public void setFavorite_id(String favorite_id) {
		this.favorite_id = favorite_id;
	}

	public String getMagazinename() {
		return magazinename;
	}

	public void setMagazinename(String magazinename) {
		this.magazinename = magazinename;
	}

	public String getIsInEdit() {
		return isInEdit;
	}

	public void setIsInEdit(String isInEdit) {
		this.isInEdit = isInEdit;
	}

	public String getIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(String is_favorite) {
		this.is_favorite = is_favorite;
	}

	public String getPicid() {
		return picid;
	}

	public void setPicid(String picid) {
		this.picid = picid;
	}

	public String getSourcename() {
		return sourcename;
	}

	public void setSourcename(String sourcename) {
		this.sourcename = sourcename;
	}

	public String getSourceHao() {
		return sourceHao;
	}

	public void setSourceHao(String sourceHao) {
		this.sourceHao = sourceHao;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMagitemid() {
		return magitemid;
	}

	public void setMagitemid(String magitemid) {
		this.magitemid = magitemid;
	}

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getSourcepage() {
		return sourcepage;
	}

	public void setSourcepage(String sourcepage) {
		this.sourcepage = sourcepage;
	}
}
