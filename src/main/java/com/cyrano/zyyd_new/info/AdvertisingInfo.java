/*
 * Holds one ad position record as four text values with plain getters and setters. It implements
 * Serializable, so an instance can be written to an object stream or passed where serializable
 * objects are required.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

public class AdvertisingInfo implements Serializable {
	private String ad_position_id;
	private String ad_position_name;
	private String ad_position_num;
	/**
	 * The position number is kept as a String, so a caller needing a number must parse it and
	 * handle null or non-digit text itself.
	 */
	private String ad_resource_type;

	public String getAd_position_id() {
		return ad_position_id;
	}

	public void setAd_position_id(String ad_position_id) {
		this.ad_position_id = ad_position_id;
	}

	public String getAd_position_name() {
		return ad_position_name;
	}

	public void setAd_position_name(String ad_position_name) {
		this.ad_position_name = ad_position_name;
	}

	public String getAd_resource_type() {
		return ad_resource_type;
	}

	public void setAd_resource_type(String ad_resource_type) {
		this.ad_resource_type = ad_resource_type;
	}

	public String getAd_position_num() {
		return ad_position_num;
	}

	public void setAd_position_num(String ad_position_num) {
		this.ad_position_num = ad_position_num;
	}
}
