/*
 * Describes one magazine article in a list: identifiers, title, author, introduction, several
 * counters and the images attached to it. xUtils treats magazine_article_id as the database key
 * without auto-increment. The article holds its images as a nested list of
 * MagazineArticleListImageInfo, which toString prints item by item.
 */
package com.cyrano.zyyd_new.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;
import java.util.List;

public class MagazineArticleListInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The values run from 0 to 3 without gaps and TYPE_COUNT is 4, so any of these constants can
	 * index an array of length TYPE_COUNT. Adding a fifth constant means raising TYPE_COUNT to 5
	 * to keep that true.
	 */
	public static final int BIG_IMAGE = 0;
	public static final int PLAIN_TEXT = 1;
	public static final int SINGLE_IAMGE = 2;
	public static final int THREE_IMAGE = 3;
	public static final int TYPE_COUNT = 4;
	
	private int app_display_image;
	private String app_display_image_path;
	@Id
	@NoAutoIncrement
	private int magazine_article_id;
	private String title;
	private String author;
	private int category_id;
	private int magazne_id;
	private int item_id;
	private String item_name;
	private String introduction;
	private int comments;
	private int art_support_count;
	private int style_type_id;
	private int view_count;
	/**
	 * item_volume is text while the other ids here are ints, so nothing parses it or checks its
	 * range.
	 */
	private String item_volume;
	private int support;
	/**
	 * The setter stores the given list itself and the getter returns that same list, so changes
	 * made to it through either side are shared.
	 */
	private List<MagazineArticleListImageInfo> article_image_list;
	
	public int getApp_display_image() {
		return app_display_image;
	}

	public void setApp_display_image(int app_display_image) {
		this.app_display_image = app_display_image;
	}

	public String getApp_display_image_path() {
		return app_display_image_path;
	}

	public void setApp_display_image_path(String app_display_image_path) {
		this.app_display_image_path = app_display_image_path;
	}

	public int getMagazine_article_id() {
		return magazine_article_id;
	}

	public void setMagazine_article_id(int magazine_article_id) {
		this.magazine_article_id = magazine_article_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public int getMagazne_id() {
		return magazne_id;
	}

	public void setMagazne_id(int magazne_id) {
		this.magazne_id = magazne_id;
	}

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

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getStyle_type_id() {
		return style_type_id;
	}

	public void setStyle_type_id(int style_type_id) {
		this.style_type_id = style_type_id;
	}

	public int getView_count() {
		return view_count;
	}

	public void setView_count(int view_count) {
		this.view_count = view_count;
	}

	public String getItem_volume() {
		return item_volume;
	}

	public void setItem_volume(String item_volume) {
		this.item_volume = item_volume;
	}

	public List<MagazineArticleListImageInfo> getArticle_image_list() {
		return article_image_list;
	}

	public void setArticle_image_list(List<MagazineArticleListImageInfo> article_image_list) {
		this.article_image_list = article_image_list;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public int getArt_support_count() {
		return art_support_count;
	}

	public void setArt_support_count(int art_support_count) {
		this.art_support_count = art_support_count;
	}

	/**
	 * Prints the image list through each image's toString but leaves out app_display_image and
	 * app_display_image_path.
	 */
	@Override
	public String toString() {
		return "MagazineArticleListInfo [magazine_article_id="
				+ magazine_article_id + ", title=" + title + ", author="
				+ author + ", category_id=" + category_id + ", magazne_id="
				+ magazne_id + ", item_id=" + item_id + ", item_name="
				+ item_name + ", introduction=" + introduction + ", comments="
				+ comments + ", art_support_count=" + art_support_count
				+ ", style_type_id=" + style_type_id + ", view_count="
				+ view_count + ", item_volume=" + item_volume + ", support="
				+ support + ", article_image_list=" + article_image_list + "]";
	}

}
