/*
 * One string carries both parts, so neither part may contain '|'.
 */
package com.cyrano.webread.model;

/**
 * 首页轮播广告，message为"图片路径|标题"
 */
public class Advertisement {

	private String message;

	public String getMessage() {
		return message;
	}
}
