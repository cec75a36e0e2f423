/*
 * Pairs a keyword id with its keyword text, both as Strings, through plain getters and setters.
 */
package com.cyrano.zyyd_new.info;

/**
 * 关键字信息
 */
public class KeywordInfo {

	private String keyword_id;// 关键字id
	private String keywords;// 关键字

	public String getKeyword_id() {
		return keyword_id;
	}

	public void setKeyword_id(String keyword_id) {
		this.keyword_id = keyword_id;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
}
