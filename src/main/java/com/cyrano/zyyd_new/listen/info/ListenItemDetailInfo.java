/*
 * Holds one audio item's details as a serializable record that the xUtils database layer can store
 * and reload. item_id is the primary key and is not auto-incremented, so it must be set before
 * saving. The counts and the chapter number are plain strings, and toString prints every field for
 * logging.
 */
package com.cyrano.zyyd_new.listen.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/*******************
 * 音频信息实体
 */
public class ListenItemDetailInfo implements Serializable {
	/**
	 * Fixed serialization version; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Primary key for xUtils; NoAutoIncrement means the value given to setItem_id is stored as is,
	 * so two records with the same id share one row.
	 */
	@Id
	@NoAutoIncrement
	private int item_id;
	private String item_name;
	private String cover_image;
	private String broadcaster;
	/**
	 * The counts are strings, so no numeric range or format is checked here; parse them before
	 * doing arithmetic.
	 */
	private String click_count;
	private String favorite_count;
	private String share_count;
	private String class_id;
	private String class_name;
	private String chapter_num;
	
	public int getItem_id() {
		return item_id;
	}
	public void setItem_id(int item_id) {
		this.item_id = item_id;
	}
	public String getItem_name() {
		return item_name;
	}
	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}
	public String getCover_image() {
		return cover_image;
	}
	public void setCover_image(String cover_image) {
		this.cover_image = cover_image;
	}
	public String getBroadcaster() {
		return broadcaster;
	}
	public void setBroadcaster(String broadcaster) {
		this.broadcaster = broadcaster;
	}
	public String getClick_count() {
		return click_count;
	}
	public void setClick_count(String click_count) {
		this.click_count = click_count;
	}
	public String getFavorite_count() {
		return favorite_count;
	}
	public void setFavorite_count(String favorite_count) {
		this.favorite_count = favorite_count;
	}
	public String getShare_count() {
		return share_count;
	}
	public void setShare_count(String share_count) {
		this.share_count = share_count;
	}
	
	public String getClass_id() {
		return class_id;
	}
	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}
	
	public String getClass_name() {
		return class_name;
	}
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}
	public String getChapter_num() {
		return chapter_num;
	}
	public void setChapter_num(String chapter_num) {
		this.chapter_num = chapter_num;
	}
	@Override
	public String toString() {
		return "ListenItemDetailInfo [item_id=" + item_id + ", item_name="
				+ item_name + ", cover_image=" + cover_image + ", broadcaster="
				+ broadcaster + ", click_count=" + click_count
				+ ", favorite_count=" + favorite_count + ", share_count="
				+ share_count + ", class_id=" + class_id + ", class_name="
				+ class_name + ", chapter_num=" + chapter_num + "]";
	}
	
}
