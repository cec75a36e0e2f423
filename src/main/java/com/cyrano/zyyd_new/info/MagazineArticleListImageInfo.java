/*
 * Holds one image attached to a magazine article: a row id, the owning article id, the image path
 * and a path switch value. Its toString output appears whenever the parent MagazineArticleListInfo
 * prints its image list.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

public class MagazineArticleListImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
	private int magazine_article_id;
	/**
	 * The path is null until the setter assigns it.
	 */
	private String article_image_path = null;
	/**
	 * switchPath starts at 0, which differs from LOCALPATH (1), and its setter accepts any int.
	 */
	private int switchPath = 0;
	
	public static final int LOCALPATH = 1;
	
	public int getMagazine_article_id() {
		return magazine_article_id;
	}

	public void setMagazine_article_id(int magazine_article_id) {
		this.magazine_article_id = magazine_article_id;
	}

	public int getSwitchPath() {
		return switchPath;
	}

	public void setSwitchPath(int switchPath) {
		this.switchPath = switchPath;
	}

	public String getArticle_image_path() {
		return article_image_path;
	}

	public void setArticle_image_path(String article_image_path) {
		this.article_image_path = article_image_path;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "MagazineArticleListImageInfo [id=" + id
				+ ", magazine_article_id=" + magazine_article_id
				+ ", article_image_path=" + article_image_path
				+ ", switchPath=" + switchPath + "]";
	}

}
