/*
 * catid has no setter, so after construction only name can be changed.
 */
package com.cyrano.webread.model;

/**
 * 频道分类
 */
public class Category {

	private String catid;
	private String name;

	public String getCatid() {
		return catid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
