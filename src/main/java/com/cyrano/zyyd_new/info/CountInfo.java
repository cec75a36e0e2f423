/*
 * Holds one user's account record: identity, login credentials, profile details, purchase ids,
 * several status strings, a registration time and a first-registration flag. The full constructor
 * fills every field except registerTime, which stays 0 until setRegisterTime is called. The
 * no-argument constructor leaves all Strings null and isfirst false. Several accessors use names
 * that differ from their fields, so match them by the code rather than by name.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

/**
 * 
 * 用于记录用户信息的 javabean
 *
 */
public class CountInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String user_id;
	private String user_name;
	private String password;
	private String nick_name; // 电子杂志昵称
	private String avatar;	 //头像路径
	private String card_timestamp;
	private String buy_item_id;
	private String buy_package_id;
	private String psbc_status;
	private String login_status;
	private String journal_status;
	private String issue_status;
	private long registerTime;
	private boolean isfirst;

	public CountInfo() {

	}

	/**
	 * The parameters put avatar before nick_name, the reverse of the field order, so positional
	 * callers must pass them in this order.
	 */
	public CountInfo(String user_id, String user_name, String password, String avatar, String nick_name,
					 String card_timestamp, String buy_item_id,
			String buy_package_id, String psbc_status, String login_status,
			String journal_status, String issue_status,boolean isfirst) {
		this.user_id = user_id;
		this.user_name = user_name;
		this.password = password;
		this.avatar = avatar;
		this.nick_name = nick_name;
		this.card_timestamp = card_timestamp;
		this.buy_item_id = buy_item_id;
		this.buy_package_id = buy_package_id;
		this.psbc_status = psbc_status;
		this.login_status = login_status;
		this.journal_status = journal_status;
		this.issue_status = issue_status;
		this.isfirst = isfirst;
	}

	public String getUserId() {
		return user_id;
	}

	public void setUserId(String userId) {
		this.user_id = userId;
	}

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String userName) {
		this.user_name = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the fixed serialization id 1; changing that constant makes instances serialized
	 * earlier fail to deserialize.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * getTimestamp and setTimestamp read and write card_timestamp, and no other accessor touches
	 * that field.
	 */
	public String getTimestamp() {
		return card_timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.card_timestamp = timestamp;
	}

	public String getBuy_item_id() {
		return buy_item_id;
	}

	public void setBuy_item_id(String buy_item_id) {
		this.buy_item_id = buy_item_id;
	}

	public String getPsbc_status() {
		return psbc_status;
	}

	public void setPsbc_status(String psbc_status) {
		this.psbc_status = psbc_status;
	}

	public String getBuy_package_id() {
		return buy_package_id;
	}

	public void setBuy_package_id(String buy_package_id) {
		this.buy_package_id = buy_package_id;
	}

	public String getJournal_status() {
		return journal_status;
	}

	public void setJournal_status(String journal_status) {
		this.journal_status = journal_status;
	}

	public String getLogin_status() {
		return login_status;
	}

	public void setLogin_status(String login_status) {
		this.login_status = login_status;
	}

	public String getIssue_status() {
		return issue_status;
	}

	public void setIssue_status(String issue_status) {
		this.issue_status = issue_status;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	/**
	 * Lists every String field but leaves out registerTime and isfirst, so output built from this
	 * method will not show them.
	 */
	@Override
	public String toString() {
		return "CountInfo [user_id=" + user_id + ", user_name=" + user_name
				+ ", password=" + password + ", avatar=" + avatar
				+ ", nick_name=" + nick_name + ", card_timestamp="
				+ card_timestamp + ", buy_item_id=" + buy_item_id
				+ ", buy_package_id=" + buy_package_id + ", psbc_status="
				+ psbc_status + ", login_status=" + login_status
				+ ", journal_status=" + journal_status + ", issue_status="
				+ issue_status + "]";
	}

	public long getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(long time) {
		this.registerTime = time;
	}

	/**
	 * Returns the isfirst field, which is true only after the full constructor or setIsfirst has
	 * set it.
	 */
	public boolean isFirsetRegister() {
		return isfirst;
	}

	public void setIsfirst(boolean isfirst) {
		this.isfirst = isfirst;
	}

}
