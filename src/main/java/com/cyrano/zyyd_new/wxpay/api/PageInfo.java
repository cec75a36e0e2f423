/*
 * Holds paging counts for a list response: total items, total pages, current page and page size,
 * each kept as a plain int with a getter and setter. It implements Serializable so instances can
 * go through Java serialization, and toString prints all four fields for logging.
 */
package com.cyrano.zyyd_new.wxpay.api;

import java.io.Serializable;

public class PageInfo implements Serializable{
	public PageInfo() {
		
	}
	/**
	 * Fixed so that serialized instances stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** 总条目数 **/
	private int total_item_num;

	/** 总页数 **/
	private int total_page_num;

	/** 当前页数 **/
	private int current_page_num;

	/** 每页记录数目 **/
	private int page_limit_num;

	public int getTotal_item_num() {
		return total_item_num;
	}

	public void setTotal_item_num(int total_item_num) {
		this.total_item_num = total_item_num;
	}

	public int getTotal_page_num() {
		return total_page_num;
	}

	public void setTotal_page_num(int total_page_num) {
		this.total_page_num = total_page_num;
	}

	public int getCurrent_page_num() {
		return current_page_num;
	}

	public void setCurrent_page_num(int current_page_num) {
		this.current_page_num = current_page_num;
	}

	public int getPage_limit_num() {
		return page_limit_num;
	}

	public void setPage_limit_num(int page_limit_num) {
		this.page_limit_num = page_limit_num;
	}

	@Override
	public String toString() {
		return "PageInfo [total_item_num=" + total_item_num + ", total_page_num=" + total_page_num + ", current_page_num=" + current_page_num
			+ ", page_limit_num=" + page_limit_num + "]";
	}
}
