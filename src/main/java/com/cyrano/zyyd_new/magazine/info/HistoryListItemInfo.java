/*
 * Serializable holder that pairs one int year with a list of MagazineHistoryListInfo entries; it
 * only stores and returns both fields and prints them in toString.
 */
package com.cyrano.zyyd_new.magazine.info;

import java.io.Serializable;
import java.util.List;

public class HistoryListItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int item_year;
	/**
	 * The setter keeps the caller's list reference and the getter returns that same list, so
	 * changes on either side are shared; toString prints each element through
	 * MagazineHistoryListInfo.toString.
	 */
	private List<MagazineHistoryListInfo> itemdetail;

	public int getItem_year() {
		return item_year;
	}

	public void setItem_year(int item_year) {
		this.item_year = item_year;
	}

	public List<MagazineHistoryListInfo> getItemdetail() {
		return itemdetail;
	}

	public void setItemdetail(List<MagazineHistoryListInfo> itemdetail) {
		this.itemdetail = itemdetail;
	}

	@Override
	public String toString() {
		return "HistoryListItemInfo [item_year=" + item_year + ", itemdetail=" + itemdetail + "]";
	}

}
