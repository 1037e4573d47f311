/*
 * Holds two text flags for a magazine, is_subcrite and is_favorite, each with a plain getter and
 * setter and null until set.
 */
package com.cyrano.webread.model;

public class MagazineState {

	private String is_subcrite;

	private String is_favorite;

	public String getIs_subcrite() {
		return is_subcrite;
	}

	public void setIs_subcrite(String is_subcrite) {
		this.is_subcrite = is_subcrite;
	}

	public String getIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(String is_favorite) {
		this.is_favorite = is_favorite;
	}

}
