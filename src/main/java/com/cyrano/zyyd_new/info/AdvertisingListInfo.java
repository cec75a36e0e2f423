/*
 * Holds one advertisement entry as six text fields with plain getters and setters. It is
 * Serializable, and no setter checks its input, so any value, including null, is stored as given.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

public class AdvertisingListInfo implements Serializable {
	private String app_ad_id;
	private String ad_name;
	private String ad_category_type;
	private String ad_type;
	/**
	 * The resource path and the URL are both raw strings; nothing here joins them to a base
	 * address or checks their form.
	 */
	private String ad_resource_path;
	private String ad_url;

	public String getApp_ad_id() {
		return app_ad_id;
	}

	public void setApp_ad_id(String app_ad_id) {
		this.app_ad_id = app_ad_id;
	}

	public String getAd_name() {
		return ad_name;
	}

	public void setAd_name(String ad_name) {
		this.ad_name = ad_name;
	}

	public String getAd_category_type() {
		return ad_category_type;
	}

	public void setAd_category_type(String ad_category_type) {
		this.ad_category_type = ad_category_type;
	}

	public String getAd_type() {
		return ad_type;
	}

	public void setAd_type(String ad_type) {
		this.ad_type = ad_type;
	}

	public String getAd_resource_path() {
		return ad_resource_path;
	}

	public void setAd_resource_path(String ad_resource_path) {
		this.ad_resource_path = ad_resource_path;
	}

	public String getAd_url() {
		return ad_url;
	}

	public void setAd_url(String ad_url) {
		this.ad_url = ad_url;
	}
}
