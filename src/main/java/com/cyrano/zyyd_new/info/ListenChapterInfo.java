/*
 * Describes one chapter of an audio album with its file details, plus a download state and a
 * progress value for local tracking. The xUtils annotations make chapter_id the database key
 * without auto-increment, so each chapter's id must be set before it is saved.
 */
package com.cyrano.zyyd_new.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

public class ListenChapterInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String item_id; // 专辑id
	/**
	 * The caller supplies this key, so saving two chapters with the same chapter_id points both at
	 * the same row.
	 */
	@Id
	@NoAutoIncrement
	private String chapter_id;
	private String chapter_name;
	private String file_size;
	private String http_file_name;
	private String file_path;
	/**
	 * A new instance starts with state 3 rather than Java's default 0, so code that reads an unset
	 * chapter sees 3.
	 */
	private int download_state = 3;
	/**
	 * Progress starts at 0 and is stored without any range check.
	 */
	private int progress;

	public String getItem_id() {
		return item_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public String getChapter_id() {
		return chapter_id;
	}

	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}

	public String getChapter_name() {
		return chapter_name;
	}

	public void setChapter_name(String chapter_name) {
		this.chapter_name = chapter_name;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public String getHttp_file_name() {
		return http_file_name;
	}

	public void setHttp_file_name(String http_file_name) {
		this.http_file_name = http_file_name;
	}

	public int getDownload_state() {
		return download_state;
	}

	public void setDownload_state(int download_state) {
		this.download_state = download_state;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	@Override
	public String toString() {
		return "ListenChapterInfo [item_id=" + item_id + ", chapter_id="
				+ chapter_id + ", chapter_name=" + chapter_name
				+ ", file_size=" + file_size + ", http_file_name="
				+ http_file_name + ", file_path=" + file_path
				+ ", download_state=" + download_state + ", progress="
				+ progress + "]";
	}
	
}
