/*
 * Shows the playback screen for whichever chapter is current in the shared static state of
 * GlobalListenAction: its chapter list, position index, book info and playing flag. The activity
 * does not play audio itself. Taps become startService intents to PlayerService or
 * ListenDownloadService, or broadcasts (LAST_ADUIO, NEXT_ADUIO, PROGRESS_NOTIFY) handled
 * elsewhere. The inner receiver takes playback and download broadcasts and redraws the buttons,
 * seekbar and download indicator. Download state is read by chapter id from the "listen_download"
 * database, and a missing row counts as state 3.
 */
package com.cyrano.zyyd_new.listen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.download.listen.ListenDownloadService;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.listen.adapter.ListenDirectoryAdapter;
import com.cyrano.zyyd_new.listen.info.ListenItemDetailInfo;
import com.cyrano.zyyd_new.listen.service.GlobalListenAction;
import com.cyrano.zyyd_new.listen.service.PlayerService;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.view.RoundProgressBar;

import java.util.List;

/**
 * 音频播放界面
 * 
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private ImageView img_last;
	private ImageView img_next;
	private ImageView img_playing_queue;
	private ImageView img_download;
	private ImageView img_conver;
	private ImageView img_play_pause;

	private TextView txt_title_album;
	private TextView txt_artist;
	private TextView txt_title;
	private TextView txt_duration;
	private TextView txt_current_position;

	private SeekBar seekbar;

	/**
	 * One instance is kept so the same object registered in initView can be unregistered in
	 * onDestroy.
	 */
	private CBroadcastReceiver receiver;

	/**
	 * Holds chapter download rows plus stored book and book-detail rows; updateUI and the download
	 * button depend on it being created in initView.
	 */
	private DbUtils dbUtils;

	private RoundProgressBar progress_download;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_play;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws everything from the global state each time the screen becomes visible, so a
		// position changed while it was hidden is picked up.
		updateUI();
		tryToShowNormalView();
	}

	@Override
	protected void initView() {
		dbUtils = DbUtils.create(this, "listen_download");
		registerReceiver();
		txt_title_album = (TextView) findViewById(R.id.txt_title_album);// 专辑名称
		txt_title = (TextView) findViewById(R.id.txt_title);// 音频名
		txt_artist = (TextView) findViewById(R.id.txt_artist);// 艺术家
		txt_duration = (TextView) findViewById(R.id.txt_duration);// 音频时长
		txt_current_position = (TextView) findViewById(R.id.txt_current_position);// 当前进度
		seekbar = (SeekBar) findViewById(R.id.seekbar);// 进度条
		img_conver = (ImageView) findViewById(R.id.img_conver);// 封面
		img_play_pause = (ImageView) findViewById(R.id.img_play_pause);// 播放／暂停，上一首，播放队列，下一首，下载
		img_last = (ImageView) findViewById(R.id.img_last);
		img_playing_queue = (ImageView) findViewById(R.id.img_playing_queue);
		img_next = (ImageView) findViewById(R.id.img_next);
		img_download = (ImageView) findViewById(R.id.img_download);
		progress_download = (RoundProgressBar) findViewById(R.id.progress_download);
		ListenChapterInfo info = null;
		// A chapter with no stored row is shown as state 3, the clickable not-downloaded button;
		// if the query throws, info stays null and the cache flag below is false.
		try {
			info = dbUtils
					.findById(ListenChapterInfo.class, GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_id());
			checkDownloadSate(info == null ? 3 : info.getDownload_state());
		} catch (DbException e) {
			e.printStackTrace();
		}
		setHasCache(info != null);
	}

	@Override
	protected void initEvent() {
		img_play_pause.setOnClickListener(this);
		img_last.setOnClickListener(this);
		img_playing_queue.setOnClickListener(this);
		img_next.setOnClickListener(this);
		img_download.setOnClickListener(this);
		seekbar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_play_pause:// 播放／暂停

			// An empty file path means the chapter will be streamed, so on a non-Wi-Fi connection
			// with the mobile-data setting off the user is sent to enable it. With no network at
			// all the request still goes to the service.
			if (TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position)
					.getFile_path()) && Utils.isNetworkAvailable(this)) {
				if (!new SettingsSharedPreferences(this).get2G_3G_4G()
						&& !Utils.isWifi(this)) {
					Utils.toOpen4G(this);
					return;
				}
			}
			startService(new Intent(this, PlayerService.class).setAction("play_pause"));
			break;
		case R.id.img_last:// 上一首
			// The position - 1 >= 0 guard keeps get() off index -1 on the first chapter; a
			// previous chapter with no local file cannot play offline, so a toast is shown
			// instead.
			if (GlobalListenAction.position - 1 >= 0
					&& TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position - 1)
							.getFile_path())
					&& !Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (GlobalListenAction.position - 1 >= 0
					&& TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position - 1)
							.getFile_path())
					&& Utils.isNetworkAvailable(this)) {
				if (!new SettingsSharedPreferences(this).get2G_3G_4G()
						&& !Utils.isWifi(this)) {
					Utils.toOpen4G(this);
					return;
				}
			}
			// The position is moved by whoever receives this broadcast, and the screen redraws on
			// the resulting PLAYING_ON.
			sendBroadcast(new Intent("LAST_ADUIO"));
			break;
		case R.id.img_playing_queue:// 播放列表
			onBackPressed();
			break;
		case R.id.img_next:// 下一首
			// Moving past index 1 needs login and then permission; from position 0 the next
			// chapter (index 1) needs neither. Example: at position 1, logged out, the login
			// dialog opens and nothing is sent.
			if (GlobalListenAction.position >= 1 && !PersonUtil.isLogin(this)) {
				Utils.showLoginDialog(this);
				return;
			}

			if (GlobalListenAction.position >= 1 && !PersonUtil.hasPermission()) {
				Utils.showPermissionDialog(this, "您没有听书权限，清激活阅读卡");
				return;
			}

			// The size > position + 1 guard keeps get() in range; on the last chapter both network
			// checks are skipped and the broadcast is still sent.
			if (GlobalListenAction.listenChapterInfos.size() > GlobalListenAction.position + 1
					&& TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(
							GlobalListenAction.position + 1).getFile_path())
					&& !Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			if (GlobalListenAction.listenChapterInfos.size() > GlobalListenAction.position + 1
					&& TextUtils.isEmpty(GlobalListenAction.listenChapterInfos.get(
							GlobalListenAction.position + 1).getFile_path())
					&& Utils.isNetworkAvailable(this)) {
				if (!new SettingsSharedPreferences(this).get2G_3G_4G()
						&& !Utils.isWifi(this)) {
					Utils.toOpen4G(this);
					return;
				}
			}
			sendBroadcast(new Intent("NEXT_ADUIO"));
			break;
		case R.id.img_download:
			// Downloading needs login, and then either the mobile-data setting or Wi-Fi.
			if (PersonUtil.isLogin(this)) {
				if (new SettingsSharedPreferences(this).get2G_3G_4G()
						|| Utils.isWifi(this)) {
					try {
						// the chapter list shows a stored book with its chapters and details, so they are stored too
						ListenItemInfo item = GlobalListenAction.listenItemInfo;
						// The flag is set before saveOrUpdate below, so the stored book row
						// carries it.
						if (item.getDownload() != 1) { // the book's first download, as in the list's download
							new ListenDirectoryAdapter(this, item).getAllChapterFromNet();
							item.setDownload(1);
						}
						dbUtils.saveOrUpdate(GlobalListenAction.listenItemInfo);
						// A detail row is written only once per item id, built from the book
						// fields, with subitem_num stored as chapter_num.
						if (dbUtils.findById(ListenItemDetailInfo.class, item.getItem_id()) == null) {
							ListenItemDetailInfo detail = new ListenItemDetailInfo();
							detail.setItem_id(item.getItem_id());
							detail.setItem_name(item.getItem_name());
							detail.setCover_image(item.getCover_image());
							detail.setBroadcaster(item.getBroadcaster());
							detail.setClick_count(item.getClick_count());
							detail.setChapter_num(item.getSubitem_num());
							dbUtils.save(detail);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					clickDownload(GlobalListenAction.listenChapterInfos
							.get(GlobalListenAction.position));
				} else {
					Utils.toOpen4G(this);
				}
			} else {
				Utils.showLoginDialog(this);
			}
			break;
		}
	}

	/**
	 * Acts on the in-memory state of the chapter object from the list, not the database row: 1
	 * keeps the button disabled, 2 and 4 ask the service to stop, 3 and 5 ask it to start.
	 */
	private void clickDownload(ListenChapterInfo info) {
		switch (info.getDownload_state()) {
		case 1:
			img_download.setSelected(true);
			img_download.setClickable(false);
			break;
		case 2:
		case 4:
			startService(new Intent(this, ListenDownloadService.class)
					.setAction("stop").putExtra(
							"ListenChapterInfo", info));
			GlobalListenAction.listenChapterInfos.set(GlobalListenAction.position, info);
			Log.i("当前下载状态", GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position)
							.getDownload_state() + "");
			break;
		case 3:
		case 5:
			PersonUtil.setNewDownload(true);
			startService(new Intent(this, ListenDownloadService.class)
					.setAction("start").putExtra(
							"ListenChapterInfo", info));
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// setProgress from UPDATE_SEEKBAR also triggers this callback; without the fromUser check
		// every position update would be sent back as a seek. Progress is in milliseconds because
		// the max is the duration.
		if (fromUser) {
			sendBroadcast(new Intent("PROGRESS_NOTIFY")
					.putExtra("progress", progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void loadData() {
		tryToShowNormalView();
	}

	/**
	 * 根据下载状态切换UI
	 * 
	 * @param download_state
	 */
	private void checkDownloadSate(int download_state) {
		// 1 shows a selected, unclickable button; 2 and 4 replace the button with the round
		// progress bar; 3 and 5 restore a clickable button. Any other value leaves the views as
		// they are.
		switch (download_state) {
		case 1:
			img_download.setSelected(true);
			img_download.setClickable(false);
			progress_download.setVisibility(View.GONE);
			img_download.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 4:
			progress_download.setVisibility(View.VISIBLE);
			img_download.setVisibility(View.GONE);
			break;
		case 3:
		case 5:
			img_download.setSelected(false);
			img_download.setClickable(true);
			progress_download.setVisibility(View.GONE);
			img_download.setVisibility(View.VISIBLE);
			break;
		}
	}

	class CBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "PLAYING_ON":
				img_play_pause.setSelected(true);
				// The previous button is disabled on the first chapter.
				if (GlobalListenAction.position == 0) {
					img_last.setClickable(false);
					img_last.setSelected(false);
				} else {
					img_last.setSelected(true);
					img_last.setClickable(true);
				}
				// Next is first disabled at position 1 without permission; the following check
				// then overrides only clickability, so on the last chapter the button can stay
				// selected but not clickable. updateUI afterwards recomputes both flags.
				if (GlobalListenAction.position == 1
						&& !PersonUtil.hasPermission()) {
					img_next.setSelected(false);
					img_next.setClickable(false);
				} else {
					img_next.setSelected(true);
					img_next.setClickable(true);
				}
				if (GlobalListenAction.position == GlobalListenAction.listenChapterInfos.size() - 1) {
					img_next.setClickable(false);
				} else {
					img_next.setClickable(true);
				}
				updateUI();
				break;

			case "PLAYING_OFF":
				img_play_pause.setSelected(false);
				break;
			case "UPDATE_SEEKBAR":
				// Both extras default to 0 when missing, which leaves an empty seekbar and zero
				// time texts.
				int duration = intent.getIntExtra("duration", 0);
				seekbar.setMax(duration);
				int position = intent.getIntExtra("currentPosition", 0);
				seekbar.setProgress(position);
				txt_current_position.setText(Utils
						.formatMusicTimeString(position + ""));
				txt_duration.setText(Utils.formatMusicTimeString(duration + ""));
				break;
			case "BUFFERINGUPDATE_SEEKBAR":
				int buffering_progress = intent.getIntExtra(
						"buffering_progress", 0);
				// 缓冲进度是百分比，进度条的最大值是毫秒
				seekbar.setSecondaryProgress((int) ((long) buffering_progress * seekbar.getMax() / 100));
				break;
			case "update":
				ListenChapterInfo info = (ListenChapterInfo) intent
						.getSerializableExtra("info");
				// Download broadcasts for other chapters are ignored, so only the current
				// chapter's indicator moves.
				if (info != null
						&& info.getChapter_id()
								.equals(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position)
										.getChapter_id())) {
					changeState(info);
				}
				break;
			}
		}

		/**
		 * Every action handled in onReceive must be listed here, or it never arrives.
		 */
		public IntentFilter getIntentFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("PLAYING_ON");
			filter.addAction("PLAYING_OFF");
			filter.addAction("UPDATE_SEEKBAR");
			filter.addAction("BUFFERINGUPDATE_SEEKBAR");
			filter.addAction("update");
			return filter;
		}
	}

	private void registerReceiver() {
		receiver = new CBroadcastReceiver();
		registerReceiver(receiver, receiver.getIntentFilter());
	}

	/**
	 * Returns early before any view is touched when no book or chapter list has been set.
	 */
	private void updateUI() {
		ListenItemInfo item = GlobalListenAction.listenItemInfo;
		List<ListenChapterInfo> infos = GlobalListenAction.listenChapterInfos;
		if (item == null || infos == null) {
			return;
		}
		MyImageLoader.loadBitmap(item.getCover_image(), img_conver, this,
				R.drawable.listen_default);
		txt_title_album.setText(item.getItem_name());
		txt_title.setText(infos.get(GlobalListenAction.position).getChapter_name());
		txt_artist.setText(item.getBroadcaster());
		// The duration text starts from the chapter's file_size value until an UPDATE_SEEKBAR
		// broadcast replaces it.
		txt_duration.setText(Utils.formatMusicTimeString(infos.get(GlobalListenAction.position)
				.getFile_size()));
		// Position text is reset for the newly shown chapter; the next UPDATE_SEEKBAR overwrites
		// it.
		txt_current_position.setText("00:00:00");
		img_play_pause.setSelected(GlobalListenAction.isPlaying);
		// 上一首／下一首按钮状态
		img_last.setSelected(!(GlobalListenAction.position == 0));
		img_last.setClickable(!(GlobalListenAction.position == 0));
		// 最后一章，或没有权限时的第二章（免费章节的最后一章），不能下一首
		boolean canNext = GlobalListenAction.position != GlobalListenAction.listenChapterInfos.size() - 1
				&& !(GlobalListenAction.position == 1 && !PersonUtil.hasPermission());
		img_next.setClickable(canNext);
		img_next.setSelected(canNext);

		// 检测下载状态
		try {
			// Same lookup as in initView, so the indicator also follows chapter changes that
			// arrive through PLAYING_ON.
			ListenChapterInfo info = dbUtils.findById(ListenChapterInfo.class,
					GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_id());
			checkDownloadSate(info == null ? 3 : info.getDownload_state());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Differs from checkDownloadSate in that 2 and 4 also push the reported progress, and 3 and 5
	 * only swap visibility without resetting the button's selected or clickable flags.
	 */
	public void changeState(ListenChapterInfo info) {
		Log.i("下载监听", info.toString());
		switch (info.getDownload_state()) {
		case 1:
			img_download.setSelected(true);
			img_download.setClickable(false);
			progress_download.setVisibility(View.GONE);
			img_download.setVisibility(View.VISIBLE);
			break;
		case 2:
		case 4:
			progress_download.setVisibility(View.VISIBLE);
			img_download.setVisibility(View.GONE);
			progress_download.setProgress(info.getProgress());
			break;
		case 3:
		case 5:
			progress_download.setVisibility(View.GONE);
			img_download.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView; the receiver must not outlive the activity
		// whose views it updates.
		unregisterReceiver(receiver);
	}
}
