/*
 * Downloads audio chapters to the current user's storage on "start" intents and cancels them on
 * "stop" intents. Each started download's handler goes into RequestQueue, where a later "stop"
 * finds it by chapter id; the callbacks take it out again on success or failure. The callbacks
 * write the chapter's state, progress and file path to the "listen_download" database and
 * broadcast an "update" intent carrying the chapter, so the database row and the broadcasts follow
 * one transfer from onStart to its end.
 */
package com.cyrano.zyyd_new.download.listen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.PersonUtil;

import java.io.File;
import java.io.IOException;

public class ListenDownloadService extends Service{
	
	protected DbUtils mDbUtils;
	private HttpUtils mHttpUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		mHttpUtils = new HttpUtils();
		// With a single worker thread, a chapter started while another downloads waits in the pool
		// until that one ends.
		mHttpUtils.configRequestThreadPoolSize(1);//设置最多同时下载数
		mDbUtils = DbUtils.create(this, "listen_download");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can restart this sticky service with a null intent; nothing is started or
		// stopped then.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final ListenChapterInfo listenChapterInfo = (ListenChapterInfo) intent.getSerializableExtra("ListenChapterInfo");
		HttpHandler<File> handler = null;
		switch (intent.getAction()) {
			case "start":
				handler = start(listenChapterInfo);
				// start returns null when no target path can be built, and then nothing is queued.
				if (handler != null) {
					RequestQueue.addRequest(new RequestInfo(handler, listenChapterInfo));
				}
				break;
			case "stop":
				// The lookup matches chapter ids, so the intent's chapter may be a different
				// object from the one queued.
				handler = RequestQueue.getHandlerById(listenChapterInfo);
				if (handler != null) {
					handler.cancel();
					// The entry is removed here because onCancelled does not touch the queue.
					RequestQueue.removeRequestById(listenChapterInfo);
				}
				break;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds SD_PATH + user id + "/" + item id + "/" + chapter name + ".mp3". Returns null if the
	 * canonical form of that path falls outside the user's directory or cannot be resolved.
	 * Example: item "7" and chapter name "../../a" give base/7/../../a.mp3, which resolves above
	 * base, so the result is null.
	 */
	private String getChapterFilePath(ListenChapterInfo info) {
		String base = Global.SD_PATH + PersonUtil.getCurrentUserId(this) + "/";
		String filePath = base + info.getItem_id() + "/" + info.getChapter_name() + ".mp3";
		try {
			String basePath = new File(base).getCanonicalPath() + File.separator;
			if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return filePath;
	}

	/**
	 * Begins an HTTP download of the chapter's file with resuming and renaming enabled and returns
	 * its handler. Returns null without any request when getChapterFilePath rejects the path. The
	 * callbacks below keep the passed chapter and change it in place, so every broadcast carries
	 * that same object.
	 */
	private HttpHandler<File> start(final ListenChapterInfo listenChapterInfo) {
		final String filePath = getChapterFilePath(listenChapterInfo);
		if (filePath == null) {
			return null;
		}
		HttpHandler<File> handler = mHttpUtils.download(listenChapterInfo.getHttp_file_name(), 
				filePath, true, true, new RequestCallBack<File>() {

					@Override
					public void onStart() {
						super.onStart();
						// State codes as written here: 2 on start and progress, 1 on completion, 5
						// on cancel, 3 on a failure that leaves no file.
						listenChapterInfo.setDownload_state(2);
						// saveOrUpdate inserts the row when it is absent, so the update calls in
						// onLoading and onCancelled later have a row to change.
						try {
							mDbUtils.saveOrUpdate(listenChapterInfo);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String message) {
						Log.i("sssss", "onFailure() :"+message);
						
						try {
							//文件已存在时标记为下载完成
							File file = new File(filePath);
							if (file.exists()) {
								listenChapterInfo.setDownload_state(1);
								listenChapterInfo.setFile_path(file.getAbsolutePath());
								mDbUtils.saveOrUpdate(listenChapterInfo);
								
								// The row is read back here, and in onSuccess, only to log it.
								ListenChapterInfo chapterInfo= mDbUtils.findFirst(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("chapter_id", "=", listenChapterInfo.getChapter_id())));
								Log.i("sssssd", chapterInfo.toString());
								sendBroadcast(new Intent("update").putExtra("info", listenChapterInfo));
							} else {
								// A failed transfer leaves no file: the chapter can be downloaded again.
								listenChapterInfo.setDownload_state(3);
								mDbUtils.saveOrUpdate(listenChapterInfo);
								sendBroadcast(new Intent("update").putExtra("info", listenChapterInfo));
							}
							
							
							
						} catch (DbException e) {
							e.printStackTrace();
						}
						// Runs after either branch, even after a database error, so a failed
						// download no longer answers a stop.
						RequestQueue.removeRequestById(listenChapterInfo);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// The result's path is stored rather than filePath because renaming may
						// give the saved file another name.
						String path = responseInfo.result.getAbsolutePath();
						listenChapterInfo.setFile_path(path);
						listenChapterInfo.setDownload_state(1);
						try {
							mDbUtils.saveOrUpdate(listenChapterInfo);
							ListenChapterInfo info = mDbUtils.findFirst(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("chapter_id", "=", listenChapterInfo.getChapter_id())));
							Log.i("sssssd", info.toString());
							sendBroadcast(new Intent("update").putExtra("info", listenChapterInfo));
						} catch (DbException e) {
							e.printStackTrace();
						}

						// The queue entry is dropped here and on failure. "stop" removes it
						// before cancelling.
						RequestQueue.removeRequestById(listenChapterInfo);
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						Log.i("sssss", "onLoading()");
						super.onLoading(total, current, isUploading);
						// The product is taken in long before the cast to int: 512000 of 2048000
						// bytes gives 51200000 / 2048000 = 25.
						int progress = (int) (current * 100 / total);
						try {
							listenChapterInfo.setDownload_state(2);
							listenChapterInfo.setProgress(progress);
							// update changes only an existing row, which onStart created.
							mDbUtils.update(listenChapterInfo);
							sendBroadcast(new Intent("update").putExtra("info", listenChapterInfo));
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onCancelled() {
						super.onCancelled();
						Log.i("sssss", "onCancelled()");
						listenChapterInfo.setDownload_state(5);
						// The cancelled state is broadcast before the database write, so listeners
						// hear of it even if that write fails.
						sendBroadcast(new Intent("update").putExtra("info", listenChapterInfo));
						try {
							mDbUtils.update(listenChapterInfo);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

				});

		return handler;
	}
}
