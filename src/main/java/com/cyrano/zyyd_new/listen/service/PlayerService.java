/*
 * Plays the chapters of the album held in GlobalListenAction through one MediaPlayer owned by a
 * started service. Commands arrive as the start intent and as broadcasts. playAduio resets the
 * player to a local file or a URL and prepares it asynchronously. onPrepared then starts playback,
 * broadcasts PLAYING_ON, queues a per-second progress loop and saves the album to the
 * listen_history database. onCompletion moves on through nextAduio, so chapters follow one
 * another. Status goes back out as broadcasts, and shared state lives in GlobalListenAction's
 * static fields.
 */
package com.cyrano.zyyd_new.listen.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener{
	
	private static final String TAG = "PlayerService";

	/**
	 * Created with the service and reused for every chapter via reset and setDataSource; onDestroy
	 * releases it and sets it to null, which the progress loop and the call listener check for.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer() ;
	
	private PlayerServiceBroadcastReceiver playerServiceBroadcastReceiver;
	private ListenItemInfo audioItemInfo ;
	/**
	 * Length in ms captured in onPrepared; the progress loop stops once the position reaches it.
	 */
	private int duration = 0 ;
	private int buffering_progress ;
	/**
	 * The source currently loaded. playAduio skips reloading when asked for the same path or URL,
	 * so requesting the current chapter again leaves playback as it is.
	 */
	private String current_url = "" ;
	/**
	 * One worker thread, so progress loops queued by successive onPrepared calls run one after
	 * another, never at once.
	 */
	private ExecutorService executorService ; 
	/**
	 * Shared status intent; start() only changes its action, so it relies on onPrepared having
	 * assigned it, which holds because start() runs only once valid is true.
	 */
	private Intent sendIntent ;
	private String user_id ;
	private TeleListener teleListener = new TeleListener() ;
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Started, not bound: returning null means clients cannot bind and talk to it only through
		// intents and broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		executorService = Executors.newFixedThreadPool(1) ;
		user_id = new PersonSharedPreferences(this).getUserInfo().getUserId();
		// Listeners are attached here, before onStartCommand can issue the first prepare, so the
		// first onPrepared is not missed.
		mediaPlayerListen() ;
		addAction() ;
		// 监听电话状态，来电时暂停播放
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);   
        // Removed again in onDestroy with LISTEN_NONE.
        mTelephonyMgr.listen(teleListener, PhoneStateListener.LISTEN_CALL_STATE);  
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as the system delivers when it restarts a sticky service, does nothing.
		if(intent != null){
			// play_pause toggles only when a source has been prepared (valid); otherwise, or for
			// any other action, the chapter at position is loaded.
			if(intent.getAction() != null && intent.getAction().equals("play_pause") && GlobalListenAction.valid){
				start();
			}else{
				// 按当前的章节位置重新播放
				Log.i(TAG, "播放" +  String.valueOf(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position)));
				// Kept so later next and previous calls can pass the album name.
				audioItemInfo = GlobalListenAction.listenItemInfo ;
				playAduio(GlobalListenAction.listenChapterInfos, GlobalListenAction.position , audioItemInfo.getItem_name());
				sendActivity() ;
			}	
		}
		// Returns Service's default result, which on modern API levels is START_STICKY; the flags
		// argument does not change it.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	/**
	 * Toggles between pause and resume and broadcasts the new state.
	 */
	private void start(){
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			GlobalListenAction.isPlaying = false ;
			sendIntent.setAction(GlobalListenAction.PLAYING_OFF);
			PlayerService.this.sendBroadcast(sendIntent) ;
			
		}else{
			mediaPlayer.start();
			GlobalListenAction.isPlaying = true ;
			sendIntent.setAction(GlobalListenAction.PLAYING_ON);
			PlayerService.this.sendBroadcast(sendIntent) ;
		}
	}
	
	
	// 发广播通知当前的播放状态
	private void sendActivity(){
		// Reports the player's real state, not isPlaying; right after playAduio this is usually
		// PLAYING_OFF, because preparation is asynchronous.
		if(mediaPlayer.isPlaying()){
			sendIntent = new Intent() ;
			sendIntent.setAction(GlobalListenAction.PLAYING_ON);
			PlayerService.this.sendBroadcast(sendIntent) ;
		}else{
			sendIntent = new Intent() ;
			sendIntent.setAction(GlobalListenAction.PLAYING_OFF);
			PlayerService.this.sendBroadcast(sendIntent) ;
		}
	}
	
	public void nextAduio(){
		// Moving on from index 1 or later needs permission; without it nothing happens. Past the
		// last chapter it wraps, e.g. 5 chapters at index 4 goes to 0.
		if(GlobalListenAction.position < 1 || PersonUtil.hasPermission()){
			if(GlobalListenAction.position < GlobalListenAction.listenChapterInfos.size() - 1){
				GlobalListenAction.position = GlobalListenAction.position + 1 ;
				playAduio(GlobalListenAction.listenChapterInfos, GlobalListenAction.position , audioItemInfo.getItem_name());
			}else{
				GlobalListenAction.position = 0 ;
				playAduio(GlobalListenAction.listenChapterInfos, GlobalListenAction.position , audioItemInfo.getItem_name());
			}	
		}
	}
	
	public void lastAduio(){
		// On the first chapter nothing happens: there is no backward wrap and no permission check.
		if(GlobalListenAction.position != 0 ){
			GlobalListenAction.position = GlobalListenAction.position -1 ;
			playAduio(GlobalListenAction.listenChapterInfos, GlobalListenAction.position , audioItemInfo.getItem_name());
		}
	}
	
		/**
		 * A non-empty file_path means a local copy; otherwise http_file_name is streamed. Playback
		 * itself starts later, in onPrepared.
		 */
		private void playAduio(List<ListenChapterInfo> listenChapterInfos , int aduioIndex , String item_name){
			
			String file_path = listenChapterInfos.get(aduioIndex).getFile_path() ;			
			// Set up as PLAYING_OFF in advance, so the IOException handler can broadcast it.
			sendIntent = new Intent() ;
			sendIntent.setAction(GlobalListenAction.PLAYING_OFF);
			
			try {
				if(TextUtils.isEmpty(file_path)){
					//说明本地 不存在
					String http_file_name = listenChapterInfos.get(aduioIndex).getHttp_file_name() ;
					// A URL that is already loaded leaves the player untouched.
					if(!http_file_name.equals(current_url)){
						if(Utils.isNetworkAvailable(this)){				//网络播放			
							// reset returns the player to idle, which setDataSource needs when a
							// source was already set.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(http_file_name);
							current_url = http_file_name ;
							prepare();
						}else{
							// Offline with no local copy: only a toast is shown, and the previous
							// source stays loaded.
							Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					if(!file_path.equals(current_url)){
						File file = new File(file_path) ;
						// A local path whose file is missing is skipped silently, with no fallback
						// to the URL.
						if(file.exists()){
							mediaPlayer.reset();
							mediaPlayer.setDataSource(file_path);
							prepare();
							// In both branches current_url is updated only after setDataSource has
							// succeeded.
							current_url = file_path ;
						}
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				GlobalListenAction.isPlaying = false ;
				PlayerService.this.sendBroadcast(sendIntent) ; // PLAYING_OFF: the source could not be read
			}
		}
	
	/**
	 * prepareAsync returns at once; onPrepared runs when the source is ready.
	 */
	private synchronized void prepare(){
		mediaPlayer.prepareAsync() ;
	}
	
	
	/**
	 * Both getters return 0 while paused or idle, because they test isPlaying and not whether a
	 * source is loaded.
	 */
	public int getCurrentPosition(){
		if(mediaPlayer.isPlaying()){
			return mediaPlayer.getCurrentPosition();
		}else{
			return 0 ;
		}
	}
	
	public int getDuration(){
		if(mediaPlayer.isPlaying()){
			return mediaPlayer.getDuration();
		}else{
			return 0 ;
		}
	}
	
	/**
	 * Unregistered in onDestroy; the receiver runs on the main thread.
	 */
	private void addAction(){
		playerServiceBroadcastReceiver = new PlayerServiceBroadcastReceiver() ;
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction(GlobalListenAction.START_PLAY);
		intentFilter.addAction(GlobalListenAction.NEXT_ADUIO);
		intentFilter.addAction(GlobalListenAction.LAST_ADUIO);
		intentFilter.addAction(GlobalListenAction.STOP_ADUIO);
		intentFilter.addAction(GlobalListenAction.PROGRESS_NOTIFY);
		registerReceiver(playerServiceBroadcastReceiver, intentFilter);
	}
	
	private void mediaPlayerListen(){
		mediaPlayer.setOnCompletionListener(this) ;
		mediaPlayer.setOnPreparedListener(this) ;
		mediaPlayer.setOnBufferingUpdateListener(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy() {
		// Frees native resources; setting the field to null afterwards lets the progress loop and
		// the call listener stop using it.
		mediaPlayer.release();
		mediaPlayer = null ;
		// With valid false, a later play_pause start intent reloads the chapter instead of
		// toggling.
		GlobalListenAction.valid = false ;		
		// shutdown does not interrupt a running loop, which ends on its own once mediaPlayer is
		// null.
		executorService.shutdown() ;
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
		if(playerServiceBroadcastReceiver != null){
			unregisterReceiver(playerServiceBroadcastReceiver) ;
		}
		super.onDestroy();
	}

	/********************
	 * 下面是自动下一集需要的方法
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// 播放结束：先通知已停止，下一集准备好时 onPrepared 再通知播放
		GlobalListenAction.isPlaying = false ;
		sendActivity() ;
		// Past the first chapter without permission, nextAduio does nothing and playback stays
		// stopped.
		nextAduio();
	}

	/**
	 * Each action is tested separately, but an intent carries one action, so at most one branch
	 * runs.
	 */
	public class PlayerServiceBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context content, Intent intent) {			
			if(intent.getAction().equals(GlobalListenAction.START_PLAY)){
				PlayerService.this.start() ;
			}
			
			if(intent.getAction().equals(GlobalListenAction.NEXT_ADUIO)){
				// Needs the network only when the next chapter (0 after the last) is not a local file.
				int next = GlobalListenAction.position + 1 < GlobalListenAction.listenChapterInfos.size() ? GlobalListenAction.position + 1 : 0 ;
				if(!Utils.isNetworkAvailable(PlayerService.this) && TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(next).getFile_path())){
					Toast.makeText(PlayerService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					return ;
				}
				nextAduio() ;
			}
			
			if(intent.getAction().equals(GlobalListenAction.LAST_ADUIO)){
				// Math.max keeps the index at 0 on the first chapter, where lastAduio does nothing
				// anyway.
				if(!Utils.isNetworkAvailable(PlayerService.this) && TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(Math.max(GlobalListenAction.position - 1, 0)).getFile_path())){
					Toast.makeText(PlayerService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
					return ;
				}
				lastAduio() ;
			}
			
			// 进度条
			if(intent.getAction().equals(GlobalListenAction.PROGRESS_NOTIFY)){
				// progress is an offset in ms; a seek is ignored while paused.
				int progress = intent.getIntExtra("progress", 0) ;
				if(mediaPlayer.isPlaying()){
					mediaPlayer.seekTo(progress);
				}
			}

			if(intent.getAction().equals(GlobalListenAction.STOP_ADUIO)){	
				mediaPlayer.stop();
				mediaPlayer.release();
				// stopSelf leads to onDestroy, which finishes the cleanup.
				stopSelf();
			}
			
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The only place valid becomes true.
		mediaPlayer.start();
		mediaPlayer.setLooping(false);
		GlobalListenAction.valid = true ;
		// Length in ms of the new chapter, the progress loop's end point.
		duration = mediaPlayer.getDuration() ;
		sendIntent = new Intent() ;
		sendIntent.setAction(GlobalListenAction.PLAYING_ON);
		GlobalListenAction.isPlaying = true ;
		PlayerService.this.sendBroadcast(sendIntent) ;
		updatePlayingProgress() ;
		
		
		try {
			// Each successful prepare saves the album with saveOrUpdate, then reads back and logs
			// every saved row; database errors are only logged.
			DbUtils db = DbUtils.create(this , "listen_history");
			db.configDebug(true);
			db.saveOrUpdate(GlobalListenAction.listenItemInfo);
			Log.i(TAG, "专辑信息" + String.valueOf(GlobalListenAction.listenItemInfo)) ;
			List<ListenItemInfo> aduioHistoryInfos = db.findAll(ListenItemInfo.class);
			Log.i(TAG, "保存听书历史 " + String.valueOf(aduioHistoryInfos)) ;
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Sends nothing if the player is not playing when the task starts. Otherwise, once a second,
	 * it sends PLAY_ADUIO with the chapter index and UPDATE_SEEKBAR with duration and position.
	 */
	private void updatePlayingProgress(){
		executorService.submit(new Runnable(){
			@Override
			public void run() {
				int currentPosition = 0 ;
				Intent sendIntent = new Intent() ; // the loop's own, apart from the field the main thread uses
				if(mediaPlayer.isPlaying()){
					// E.g. duration 180000: the loop ends on the first tick that reads 180000 or
					// more; while paused the position stays put, so ticks keep being sent.
					while(mediaPlayer != null && currentPosition < duration){
						try {
							Thread.sleep(1000);
							if(mediaPlayer != null){
								sendIntent.setAction(GlobalListenAction.PLAY_ADUIO);
								sendIntent.putExtra("aduioIndex", GlobalListenAction.position) ;
								// The same Intent is sent again under a new action and its extras
								// accumulate, so UPDATE_SEEKBAR also carries aduioIndex, and later
								// PLAY_ADUIO sends carry duration and currentPosition.
								PlayerService.this.sendBroadcast(sendIntent);
								sendIntent.setAction(GlobalListenAction.UPDATE_SEEKBAR);
								currentPosition = mediaPlayer.getCurrentPosition() ;	
								sendIntent.putExtra("duration", duration) ;
								sendIntent.putExtra("currentPosition", currentPosition) ;
								PlayerService.this.sendBroadcast(sendIntent);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
					}	
				}
			}		
		});
	}

	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		sendIntent = new Intent() ;
		sendIntent.setAction(GlobalListenAction.BUFFERINGUPDATE_SEEKBAR);
		// percent runs from 0 to 100 of the stream buffered.
		buffering_progress = percent ;
		sendIntent.putExtra("buffering_progress", buffering_progress) ;
		PlayerService.this.sendBroadcast(sendIntent);
		
	}
	
	//在播放过程中来电话暂停，挂电话后音乐播放器不继续播放
    class TeleListener extends PhoneStateListener {  
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
            super.onCallStateChanged(state, incomingNumber);
            // Any change of call state, including back to idle, pauses if playing; the null check
            // covers a player already destroyed.
            if(mediaPlayer != null){
            	if(mediaPlayer.isPlaying()) {  
                    mediaPlayer.pause();  
                    GlobalListenAction.isPlaying = false ;
                    sendIntent = new Intent() ;
        			sendIntent.setAction(GlobalListenAction.PLAYING_OFF);
        			PlayerService.this.sendBroadcast(sendIntent) ;
                }  
            }            
        }  
    }  

	
	
}
