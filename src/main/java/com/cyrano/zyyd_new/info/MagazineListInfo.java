/*
 * Describes one magazine entry in a list, holding details of its latest issue, a subscription
 * value, a load state and an optional title and content. Most fields are Strings behind plain
 * accessors.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

public class MagazineListInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * No getter or setter exists for id, so within this class it stays 0 and toString always
	 * reports id=0.
	 */
	private int id = 0;
	private String magazine_id;
	private String magazine_name;
	/**
	 * The lastest_ fields are set one at a time with no check that they agree, so a caller
	 * changing one must update the others itself.
	 */
	private String lastest_id;
	private String lastest_volume;
	private String lastest_update_time;
	private String lastest_image;
	private String class_id;
	private String description;
	/**
	 * The subscription value is an int while most ids in this class are Strings, and nothing here
	 * checks its range.
	 */
	private int is_subcribe;
	private String item_id;
	private String item_name;
	/**
	 * load_state defaults to 0 and is changed only through setLoad_state.
	 */
	private int load_state;
	private String title;
	private String content;

	public int getLoad_state() {
		return load_state;
	}

	public void setLoad_state(int load_state) {
		this.load_state = load_state;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClass_id() {
		return class_id;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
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

	public String getLastest_id() {
		return lastest_id;
	}

	public void setLastest_id(String lastest_id) {
		this.lastest_id = lastest_id;
	}

	public String getLastest_volume() {
		return lastest_volume;
	}

	public void setLastest_volume(String lastest_volume) {
		this.lastest_volume = lastest_volume;
	}

	public String getLastest_update_time() {
		return lastest_update_time;
	}

	public void setLastest_update_time(String lastest_update_time) {
		this.lastest_update_time = lastest_update_time;
	}

	public String getLastest_image() {
		return lastest_image;
	}

	public void setLastest_image(String lastest_image) {
		this.lastest_image = lastest_image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIs_subcribe() {
		return is_subcribe;
	}

	public void setIs_subcribe(int is_subcribe) {
		this.is_subcribe = is_subcribe;
	}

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

	/**
	 * Leaves out load_state and description, so output built from this method will not show those
	 * values.
	 */
	@Override
	public String toString() {
		return "MagazineListInfo [id=" + id + ", magazine_id="
				+ magazine_id + ", magazine_name=" + magazine_name
				+ ", lastest_id=" + lastest_id + ", lastest_volume="
				+ lastest_volume + ", lastest_update_time="
				+ lastest_update_time + ", lastest_image=" + lastest_image
				+ ", class_id=" + class_id + ", is_subcribe=" + is_subcribe
				+ ", item_id=" + item_id + ", item_name=" + item_name
				+ ", title=" + title + ", content=" + content + "]";
	}

}
