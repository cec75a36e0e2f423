/*
 * Callback that NotifyBroadcastReceiver calls with an article id, a support flag and a comment
 * count.
 */
package com.cyrano.zyyd_new.common;

public interface INotifyAdapter {
	public void update(int articleId, boolean isSupport, int commentCount);

}
