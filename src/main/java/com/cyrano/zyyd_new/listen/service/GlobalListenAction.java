/*
 * Holds the playback state that PlayerService shares with other components through static fields,
 * plus the broadcast action names both sides use. The fields are not synchronized or volatile, so
 * readers see whatever the last writer stored.
 */
package com.cyrano.zyyd_new.listen.service;

import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;

import java.util.List;

/***************
 * 
 * 含有几个全局变量动作以及固定值
 *
 */

public class GlobalListenAction  {

	/**************
	 * 主要数据
	 */
	public static ListenItemInfo listenItemInfo ;
	/**
	 * Chapter list of the current album; position indexes into it, so both must be set, with
	 * position from 0 to size-1, before PlayerService loads a chapter.
	 */
	public static List<ListenChapterInfo> listenChapterInfos = null ;
	public static int position ;
	public static boolean valid = false ; // true 代表正在播放 ， false 代表 释放等状态		
	/**
	 * isPlaying follows play and pause; valid becomes true once a source is prepared and false
	 * when the service is destroyed.
	 */
	public static boolean isPlaying = false ;
	public static ModulePageInfo modulePageInfo ;

	
	
	/*****************
	 * 下面是广播 过滤的动作
	 */
	public static final String START_PLAY = "START_PLAY";
	/**
	 * Matched by exact string equality. PlayerService receives START_PLAY, NEXT_ADUIO, LAST_ADUIO,
	 * STOP_ADUIO and PROGRESS_NOTIFY, and sends PLAYING_ON, PLAYING_OFF, UPDATE_SEEKBAR,
	 * BUFFERINGUPDATE_SEEKBAR and PLAY_ADUIO.
	 */
	public static final String NEXT_ADUIO = "NEXT_ADUIO";
	public static final String LAST_ADUIO = "LAST_ADUIO";	
	public static final String PROGRESS_NOTIFY = "PROGRESS_NOTIFY";	
	public static final String STOP_ADUIO = "STOP_ADUIO";
	public static final String BUFFERINGUPDATE_SEEKBAR = "BUFFERINGUPDATE_SEEKBAR";
	public static final String PLAYING_OFF = "PLAYING_OFF";
	public static final String PLAYING_ON = "PLAYING_ON";
	public static final String UPDATE_SEEKBAR = "UPDATE_SEEKBAR";
	public static final String PLAY_ADUIO = "PLAY_ADUIO";
	public static final String AUDIOITEMINFO = "AUDIOITEMINFO";

}
