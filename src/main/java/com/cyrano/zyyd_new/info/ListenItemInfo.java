/*
 * Describes one audio album for the listen list and for history or download records, with counts
 * and file details kept as Strings. xUtils uses item_id as the database key without
 * auto-increment. subitem_num and chapter_num are kept in sync, because each of their setters
 * writes both fields.
 */
package com.cyrano.zyyd_new.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 听吧列表，或历史项目的JavaBean
 */
public class ListenItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	@Id
	@NoAutoIncrement
	private int item_id;
	private String item_name;// 名称
	private String click_count;// 点击数
	private String share_count;// 分享数
	private String favorite_count;// 收藏数
	private String broadcaster;// 朗读人
	private String file_length;// 文件长度
	private String subitem_num;// 集数
	private String cover_image;// 封面地址
	/**
	 * Mirrors subitem_num through the two setters below; for example, setSubitem_num("12") leaves
	 * both fields at "12".
	 */
	private String chapter_num;
	private int history;// 是否是历史记录（1是，0否）
	private int download;// 是否是下载记录（1是，0否）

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

	public String getBroadcaster() {
		return broadcaster;
	}

	public void setBroadcaster(String broadcaster) {
		this.broadcaster = broadcaster;
	}

	public String getFile_length() {
		return file_length;
	}

	public void setFile_length(String file_length) {
		this.file_length = file_length;
	}

	public String getSubitem_num() {
		return subitem_num;
	}

	public void setSubitem_num(String subitem_num) {
		this.subitem_num = subitem_num;
		// Copies the same value into chapter_num so that reads through either getter agree.
		this.chapter_num = subitem_num;
	}

	public String getCover_image() {
		return cover_image;
	}

	public void setCover_image(String cover_image) {
		this.cover_image = cover_image;
	}

	public String getChapter_num() {
		return chapter_num;
	}

	public void setChapter_num(String chapter_num) {
		this.chapter_num = chapter_num;
		// Writes back into subitem_num, keeping the pair equal whichever setter ran last.
		this.subitem_num = chapter_num;
	}

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}

	public int getDownload() {
		return download;
	}

	public void setDownload(int download) {
		this.download = download;
	}

	/**
	 * Prints both mirrored fields, which show the same value after either setter has been called.
	 */
	@Override
	public String toString() {
		return "ListenItemInfo [item_id=" + item_id + ", item_name="
				+ item_name + ", click_count=" + click_count + ", share_count="
				+ share_count + ", favorite_count=" + favorite_count
				+ ", broadcaster=" + broadcaster + ", file_length="
				+ file_length + ", subitem_num=" + subitem_num + ", chapter_num="
				+ chapter_num + ", cover_image=" + cover_image
				+ ", history=" + history + ", download=" + download + "]";
	}


}
