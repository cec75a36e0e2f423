/*
 * Holds one audio category: its id, its name, two flag strings and the ListenItemInfo entries it
 * contains. toString prints the list by calling each item's own toString.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;
import java.util.List;

public class ListenClassListInfo implements Serializable{
	/**
	 * This field is static and not final, so setSerialversionuid changes it for the whole class at
	 * once, not for a single instance.
	 */
	private static long serialVersionUID = 1L;
	private String class_id;
	private String class_name;
	private String is_use_pool;
	private String has_items;
	/**
	 * The setter stores the given list itself and the getter returns that same list, so changes
	 * made through either side are shared with this object.
	 */
	private List<ListenItemInfo> audio_list;
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public static void setSerialversionuid(long serialversionuid) {
		serialVersionUID = serialversionuid;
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
	public String getIs_use_pool() {
		return is_use_pool;
	}
	public void setIs_use_pool(String is_use_pool) {
		this.is_use_pool = is_use_pool;
	}
	public String getHas_items() {
		return has_items;
	}
	public void setHas_items(String has_items) {
		this.has_items = has_items;
	}
	public List<ListenItemInfo> getAudio_list() {
		return audio_list;
	}
	public void setAudio_list(List<ListenItemInfo> audio_list) {
		this.audio_list = audio_list;
	}
	@Override
	public String toString() {
		return "ListenClassListInfo [class_id=" + class_id + ", class_name="
				+ class_name + ", is_use_pool=" + is_use_pool + ", has_items="
				+ has_items + ", audio_list=" + audio_list + "]";
	}

}
