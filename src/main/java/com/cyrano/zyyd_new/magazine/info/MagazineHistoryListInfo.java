/*
 * Serializable flat record for one magazine history entry: string ids, name, volume, cover image
 * and description plus int year, month and number. It has no logic beyond plain getters and
 * setters and a toString that prints every field in a bracketed list.
 */
package com.cyrano.zyyd_new.magazine.info;

import java.io.Serializable;

public class MagazineHistoryListInfo implements Serializable {
	/**
	 * The fixed serialVersionUID keeps serialized objects readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * String fields stay null until set, and toString then prints the text "null" for them.
	 */
	private String item_id;
	private String item_name;
	private String volume;
	private String cover_image;
	private String magazine_id;
	/**
	 * The int fields default to 0 when never set, so a 0 year, month or number cannot be told
	 * apart from a missing value.
	 */
	private int item_year;
	private int item_month;
	private int item_number;
	private String description;

	public String getItem_id() {
		return item_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public String getItem_name() {
		return item_name;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getCover_image() {
		return cover_image;
	}

	public void setCover_image(String cover_image) {
		this.cover_image = cover_image;
	}

	public String getMagazine_id() {
		return magazine_id;
	}

	public void setMagazine_id(String magazine_id) {
		this.magazine_id = magazine_id;
	}

	public int getItem_year() {
		return item_year;
	}

	public void setItem_year(int item_year) {
		this.item_year = item_year;
	}

	public int getItem_month() {
		return item_month;
	}

	public void setItem_month(int item_month) {
		this.item_month = item_month;
	}

	public int getItem_number() {
		return item_number;
	}

	public void setItem_number(int item_number) {
		this.item_number = item_number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "MagazineHistoryListInfo [item_id=" + item_id + ", item_name=" + item_name + ", volume=" + volume
				+ ", cover_image=" + cover_image + ", magazine_id=" + magazine_id + ", item_year=" + item_year
				+ ", item_month=" + item_month + ", item_number=" + item_number + ", description=" + description + "]";
	}

}
