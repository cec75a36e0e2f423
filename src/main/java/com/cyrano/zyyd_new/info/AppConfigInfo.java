/*
 * Carries app configuration values: five free-item counts for different content kinds plus a
 * change timestamp, all held as Strings behind plain accessors. Unlike most of the beans here, it
 * does not implement Serializable.
 */
package com.cyrano.zyyd_new.info;

public class AppConfigInfo {
	/**
	 * Each count is text rather than an int, so a caller comparing against a limit must parse it
	 * and deal with null or non-numeric values itself.
	 */
	private String free_magazine_page_num;
	private String free_magazine_article_num;
	private String free_audio_subitem_num;
	private String free_novel_chapter_num;
	private String free_newspaper_article_num;
	/**
	 * The timestamp is a String as well; comparing two of them as text matches numeric order only
	 * when both have the same length and format.
	 */
	private String last_change_config_timestamp;

	public String getFree_magazine_page_num() {
		return free_magazine_page_num;
	}

	public void setFree_magazine_page_num(String free_magazine_page_num) {
		this.free_magazine_page_num = free_magazine_page_num;
	}

	public String getFree_magazine_article_num() {
		return free_magazine_article_num;
	}

	public void setFree_magazine_article_num(String free_magazine_article_num) {
		this.free_magazine_article_num = free_magazine_article_num;
	}

	public String getFree_audio_subitem_num() {
		return free_audio_subitem_num;
	}

	public void setFree_audio_subitem_num(String free_audio_subitem_num) {
		this.free_audio_subitem_num = free_audio_subitem_num;
	}

	public String getFree_novel_chapter_num() {
		return free_novel_chapter_num;
	}

	public void setFree_novel_chapter_num(String free_novel_chapter_num) {
		this.free_novel_chapter_num = free_novel_chapter_num;
	}

	public String getFree_newspaper_article_num() {
		return free_newspaper_article_num;
	}

	public void setFree_newspaper_article_num(String free_newspaper_article_num) {
		this.free_newspaper_article_num = free_newspaper_article_num;
	}

	public String getLast_change_config_timestamp() {
		return last_change_config_timestamp;
	}

	public void setLast_change_config_timestamp(String last_change_config_timestamp) {
		this.last_change_config_timestamp = last_change_config_timestamp;
	}

}
