/*
 * Four callbacks, each given an int type: choice mode entered or left, data found empty, data
 * loaded.
 */
package com.cyrano.zyyd_new.download.fragment;

/**
 * 选择模式改变接口
 */
public interface OnChoiceModeChangedListener {

	public void onInChoiceMode(int type);
	
	public void onOutOfChoiceMode(int type);
	
	public void onDataEmpty(int type);
	
	public void onDataLoad(int type);
}
