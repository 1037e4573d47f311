/*
 * Carries one magazine's data as private String fields with plain getters and setters and no other
 * logic. No value is checked or converted, so every field stays text and is null until its setter
 * runs.
 */
package com.cyrano.webread.model;

public class Magazine {

	/**
	 * item_id, magitemid and new_item_id are separate fields with no link between them.
	 */
	private String item_id;
	/**
	 * click_count, share_count, favorite_count and magazine_item_count are held as Strings, so any
	 * arithmetic needs the caller to parse them first.
	 */
	private String click_count;
	private String volume;
	private String sourcenum;
	private String share_count;
	private String favorite_count;
	/**
	 * magazinename and magazine_name further down are two independent fields; setting one leaves
	 * the other as it was.
	 */
	private String magazinename;
	private String catalogid;
	private String magitemid;
	private String magazine_item_count;
	/**
	 * image is kept as given text; nothing here loads or checks it.
	 */
	private String image;
	private String item_name;
	/**
	 * shelfType is stored as given, with no set of allowed values enforced.
	 */
	private String shelfType;

	private String magazine_name;
	private String favorite_id;
	private String points;
	private String dateline;
	private String magazine_id;
	/**
	 * class_id, catalogid and catid are three separate fields.
	 */
	private String class_id;
	private String new_item_id;
	/**
	 * is_update is a String, not a boolean, so any flag test must compare text.
	 */
	private String is_update;
	private String subcribe_id;
	/**
	 * Backs both accessor pairs, IsInEdit and InEdit, so writing through either changes what both
	 * getters return.
	 */
	private String isInEdit;
	private String collectArticleflag;
	private String catid;// 总目录ID
	/**
	 * orderNum is text, so ordering by it compares characters unless the caller parses it, e.g.
	 * "10" comes before "9".
	 */
	private String orderNum;

	public String getClass_id() {
		return class_id;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getFavorite_id() {
		return favorite_id;
	}

	public void setFavorite_id(String favorite_id) {
		this.favorite_id = favorite_id;
	}

	public String getShelfType() {
		return shelfType;
	}

	public void setShelfType(String shelfType) {
		this.shelfType = shelfType;
	}

	public String getCollectArticleflag() {
		return collectArticleflag;
	}

	public void setCollectArticleflag(String collectArticleflag) {
		this.collectArticleflag = collectArticleflag;
	}

	public String getIsInEdit() {
		return isInEdit;
	}

	public void setIsInEdit(String isInEdit) {
		this.isInEdit = isInEdit;
	}

	/**
	 * Second getter for isInEdit, returning the same value as getIsInEdit.
	 */
	public String getInEdit() {
		return isInEdit;
	}

	/**
	 * Second setter for isInEdit, also changing what getIsInEdit returns.
	 */
	public void setInEdit(String isInEdit) {
		this.isInEdit = isInEdit;
	}

	public String getMagazine_item_count() {
		return magazine_item_count;
	}

	public void setMagazine_item_count(String magazine_item_count) {
		this.magazine_item_count = magazine_item_count;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getMagitemid() {
		return magitemid;
	}

	public void setMagitemid(String magitemid) {
		this.magitemid = magitemid;
	}

	public String getCatalogid() {
		return catalogid;
	}

	public void setCatalogid(String catalogid) {
		this.catalogid = catalogid;
	}

	public String getSourcenum() {
		return sourcenum;
	}

	public void setSourcenum(String sourcenum) {
		this.sourcenum = sourcenum;
	}

	public String getClick_count() {
		return click_count;
	}

	public void setClick_count(String click_count) {
		this.click_count = click_count;
	}

	public String getShare_count() {
		return share_count;
	}

	public void setShare_count(String share_count) {
		this.share_count = share_count;
	}

	public String getFavorite_count() {
		return favorite_count;
	}

	public void setFavorite_count(String favorite_count) {
		this.favorite_count = favorite_count;
	}

	public String getMagazinename() {
		return magazinename;
	}

	public void setMagazinename(String magazinename) {
		this.magazinename = magazinename;
	}

	public String getCatid() {
		return catid;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getItem_name() {
		return item_name;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getItem_id() {
		return item_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public String getSubcribe_id() {
		return subcribe_id;
	}

	public void setSubcribe_id(String subcribe_id) {
		this.subcribe_id = subcribe_id;
	}

	public String getMagazine_id() {
		return magazine_id;
	}

	public void setMagazine_id(String magazine_id) {
		this.magazine_id = magazine_id;
	}

	public String getMagazine_name() {
		return magazine_name;
	}

	public void setMagazine_name(String magazine_name) {
		this.magazine_name = magazine_name;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getIs_update() {
		return is_update;
	}

	public void setIs_update(String is_update) {
		this.is_update = is_update;
	}

	public String getNew_item_id() {
		return new_item_id;
	}

	public void setNew_item_id(String new_item_id) {
		this.new_item_id = new_item_id;
	}
}
