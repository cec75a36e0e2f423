/*
 * Shows the chapter directory of one audio item and a mini player bar beneath it. The item comes
 * from the launching intent, and the header and chapter list are filled either from the local
 * listen_download database or from paged network requests. The cache flag, set in loadData, picks
 * the source and changes how pull-to-load and onDestroy behave. Tapping a chapter publishes the
 * adapter's list, the position and the item into the static fields of GlobalListenAction, then
 * starts PlayerService. A broadcast receiver, registered in initView and unregistered in
 * onDestroy, keeps the play/pause button, chapter title, seek bar and row states in step with
 * playback.
 */
package com.cyrano.zyyd_new.listen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.listen.adapter.ListenDirectoryAdapter;
import com.cyrano.zyyd_new.listen.info.ListenItemDetailInfo;
import com.cyrano.zyyd_new.listen.service.GlobalListenAction;
import com.cyrano.zyyd_new.listen.service.PlayerService;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenDirectoryActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ListenDirectoryActivity";
    /**
     * Page size sent as the limit of every chapter-list request; it is a string because the params
     * factory takes all its arguments as strings.
     */
    private static final String PAGE_LIMIT_COUNT = "10";

    private ImageView img_listen_history;
    private ImageView img_listen_play_pause;

    private TextView txt_listen_title;
    private View headerView;
    private PullToRefreshScrollView scrollview_listen;
    private CBroadcastReceiver receiver;
    private DbUtils mDbUtils_listen_download;

    private ListView mListView;
    private ListenDirectoryAdapter mAdapter;

    private ListenItemInfo mListenItemInfo;
    private ListenItemDetailInfo mListenItemDetailInfo;
    /**
     * Paging state: starts empty in initView and is replaced by the page_info of each chapter-list
     * response, so the next request asks for the following page.
     */
    private ModulePageInfo modulePageInfo;
    /**
     * True once a chapter list has been loaded from the database or the network, and cleared on a
     * network failure; tryToShowNormalView checks it before showing the content.
     */
    private boolean isSuccess_list;
    /**
     * True when loadData found at least one chapter row for this item in the database. Chapters
     * then come only from the database, pull-to-load does nothing, and onDestroy writes the
     * adapter rows back.
     */
    private boolean cache;
    private View bottom_ui;
    private SeekBar seekBar;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return, so state that changed while the screen was hidden is shown.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When no playlist is shared yet and a non-empty cached list is shown, seeds
     * GlobalListenAction with this list at position 0, so the mini bar has a chapter to show and
     * play. Network-loaded lists are seeded in the chapter-list success callback instead, so here
     * the cache condition is required.
     */
    private void updateUI() {
        img_listen_play_pause.setSelected(GlobalListenAction.isPlaying);
        List<ListenChapterInfo> listenChapterInfos = GlobalListenAction.listenChapterInfos;
        if (listenChapterInfos == null && cache && mAdapter.getCount() != 0) {
            GlobalListenAction.listenChapterInfos = mAdapter.getData();
            GlobalListenAction.position = 0;
            GlobalListenAction.listenItemInfo = mListenItemInfo;
            GlobalListenAction.modulePageInfo = modulePageInfo;
            txt_listen_title.setText(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_name());
        }
    }

    @Override
    protected int getContentViewId() {
        // getListenItemInfoFromIntent and loadData both query this handle, so it must exist before
        // either of them runs.
        mDbUtils_listen_download = DbUtils.create(this, "listen_download");
        setHasCache(true);
        return R.layout.activity_listen_directory;
    }

    @Override
    protected void initView() {
        registerBroadcastReceiver();
        // Must come before the adapter is built a few lines below, because the adapter receives
        // mListenItemInfo.
        getListenItemInfoFromIntent(getIntent());
        modulePageInfo = new ModulePageInfo();
        headerView = findViewById(R.id.header_listen_directory);
        scrollview_listen = (PullToRefreshScrollView) findViewById(R.id.scrollview_listen);
        mListView = (ListView) findViewById(R.id.listview_listen_chapter);
        // Only pulling past the bottom of the list triggers onRefresh, which is used here to load
        // more chapters.
        scrollview_listen.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new ListenDirectoryAdapter(this, mListenItemInfo);
        mListView.setAdapter(mAdapter);
        mListView.setFocusable(false);
        bottom_ui = findViewById(R.id.bottom_ui);

        img_listen_history = (ImageView) findViewById(R.id.img_listen_history);
        img_listen_play_pause = (ImageView) findViewById(R.id.img_listen_play_pause);
        txt_listen_title = (TextView) findViewById(R.id.txt_listen_title);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The seek bar stays hidden, but the receiver still updates its values.
        seekBar.setVisibility(View.GONE);
    }

    @Override
    protected void initEvent() {
        scrollview_listen.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A cached item already has its whole list from the database, so the indicator is
                // just closed.
                if (cache) {
                    scrollview_listen.onRefreshComplete();
                    return;
                } else if (mListenItemDetailInfo != null && mAdapter.getCount() < Integer.parseInt(mListenItemDetailInfo.getChapter_num())) {
                    getChapterListDataFromNet();
                } else {
                    // With nothing left to load, the indicator is closed after one second rather
                    // than straight away.
                    mListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            scrollview_listen.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 play without checks. From position 2 on, the user must be
                // logged in and then must hold permission, checked in that order.
                if (position > 1 && !PersonUtil.isLogin(ListenDirectoryActivity.this)) {
                    Utils.showLoginDialog(ListenDirectoryActivity.this);
                } else if (position > 1 && !PersonUtil.hasPermission()) {
                    Utils.showPermissionDialog(ListenDirectoryActivity.this, "您没有听书权限，清激活阅读卡");
                } else if (TextUtils.isEmpty(mAdapter.getItem(position).getFile_path()) && Utils.isNetworkAvailable(ListenDirectoryActivity.this) && !new SettingsSharedPreferences(ListenDirectoryActivity.this).get2G_3G_4G() && !Utils.isWifi(ListenDirectoryActivity.this)) {
                    Utils.toOpen4G(ListenDirectoryActivity.this);
                } else {
                    ListenChapterInfo listenChapterInfo = mAdapter.getItem(position);
                    // Without a network only downloaded chapters can play; others show a toast and
                    // do nothing further.
                    if (!Utils.isNetworkAvailable(ListenDirectoryActivity.this) && TextUtils.isEmpty(listenChapterInfo.getFile_path())) {
                        Toast.makeText(ListenDirectoryActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    txt_listen_title.setText(listenChapterInfo.getChapter_name());
                    // The shared list is the adapter's own list, and all GlobalListenAction fields
                    // are set before the service is started.
                    GlobalListenAction.listenChapterInfos = mAdapter.getData();
                    if (mListenItemDetailInfo != null) {
                        // Copies the total chapter count from the detail into the item, so the
                        // shared item carries it.
                        mListenItemInfo.setSubitem_num(mListenItemDetailInfo.getChapter_num());
                    }
                    GlobalListenAction.listenItemInfo = mListenItemInfo;
                    GlobalListenAction.modulePageInfo = modulePageInfo;
                    GlobalListenAction.position = position;
                    startService(new Intent(ListenDirectoryActivity.this, PlayerService.class));
                }
            }
        });
        bottom_ui.setOnClickListener(this);
        img_listen_play_pause.setOnClickListener(this);
        img_listen_history.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_ui:
                startActivity(new Intent(this, PlayerActivity.class));
                break;
            case R.id.img_listen_history:
                startActivity(new Intent(this, ListenHistoryActivity.class));
                break;
            case R.id.img_listen_play_pause:
                // Only sends the play_pause action; the button's selected state changes later
                // through the PLAYING_ON and PLAYING_OFF broadcasts.
                startService(new Intent(this, PlayerService.class).setAction("play_pause"));
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadData() {
        // Looks up both the stored detail and any one chapter row for this item. Only the chapter
        // row decides cache, and the cached branch then relies on a detail row being present too.
        ListenChapterInfo info = null;
        try {
            mListenItemDetailInfo = mDbUtils_listen_download.findFirst(Selector.from(ListenItemDetailInfo.class).where(WhereBuilder.b("item_id", "=", mListenItemInfo.getItem_id())));
            info = mDbUtils_listen_download.findFirst(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("item_id", "=", mListenItemInfo.getItem_id())));
        } catch (DbException e1) {
            e1.printStackTrace();
        }
        // With no local chapters, the detail is fetched from the network, and the header and title
        // are filled in its success callback.
        if (info == null) {
            cache = false;
            getListenItemDetailInfo();
        } else {
            cache = true;
            setupHeader();
            setTitle(mListenItemDetailInfo.getItem_name());
        }

        // If a playlist is already shared, possibly from another item, the mini bar shows its
        // current chapter.
        if (GlobalListenAction.listenChapterInfos != null && !GlobalListenAction.listenChapterInfos.isEmpty()) {
            if (GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position) != null) {
                txt_listen_title.setText(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_name());
            }
        }

        // Fills the list only when the adapter is empty; from the network the first page is
        // fetched, otherwise every stored chapter of the item is read.
        if (mAdapter != null && mAdapter.getCount() <= 0) {
            if (!cache) {
                getChapterListDataFromNet();
            } else {
                try {
                    List<ListenChapterInfo> list = mDbUtils_listen_download.findAll(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("item_id", "=", mListenItemInfo.getItem_id())));
                    if (list != null && !list.isEmpty()) {
                        Collections.sort(list, new Comparator<ListenChapterInfo>() {//按此章节ID排序

                            @Override
                            public int compare(ListenChapterInfo lhs, ListenChapterInfo rhs) {
                                return lhs.getChapter_id().compareTo(rhs.getChapter_id());
                            }
                        });
                        mAdapter.addAll(list);
                    }
                    // Set even when the stored list came back empty, so the normal view still
                    // appears.
                    isSuccess_list = true;
                    tryToShowNormalView();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void tryToShowNormalView() {
        if (isSuccess_list) {
            super.tryToShowNormalView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        try {
            if (cache) {
                mDbUtils_listen_download.saveOrUpdateAll(mAdapter.getData());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void registerBroadcastReceiver() {
        receiver = new CBroadcastReceiver();
        registerReceiver(receiver, receiver.getIntentFilter());
    }

    /**
     * 从网络获取章节列表
     */
    private void getChapterListDataFromNet() {
        RequestParams params = new RequestParams();
        params.add("act", "audio.item.chapter.list");
        // Requests page current_page_num + 1. Each successful response replaces modulePageInfo, so
        // successive pulls walk forward one page at a time.
        params.add("param", mGson.toJson(ParamsFactory.getAudioItemChapterList("", mListenItemInfo.getItem_id() + "", PAGE_LIMIT_COUNT, (modulePageInfo.getCurrent_page_num() + 1) + "", "0")));
        HttpClient.post(this, "http://api.service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseString);
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    modulePageInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("page_info"), ModulePageInfo.class);
                    List<ListenChapterInfo> list = mGson.fromJson(jsonObject.getJSONObject("result").getString("audio_chapter_list"), new TypeToken<List<ListenChapterInfo>>() {
                    }.getType());
                    // Tags every row with this item's id, so the rows match the item_id lookups
                    // used against the download database.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setItem_id(mListenItemInfo.getItem_id() + "");
                    }
                    mAdapter.addAll(list);

                    // Seeds the shared playlist on the first successful page when nothing is
                    // shared yet, the same as updateUI does for cached lists.
                    List<ListenChapterInfo> listenChapterInfos = GlobalListenAction.listenChapterInfos;
                    if (listenChapterInfos == null && mAdapter.getCount() != 0) {
                        GlobalListenAction.listenChapterInfos = mAdapter.getData();
                        GlobalListenAction.position = 0;
                        GlobalListenAction.listenItemInfo = mListenItemInfo;
                        GlobalListenAction.modulePageInfo = modulePageInfo;
                    }
                    // The title shows the shared current chapter, which may belong to a different
                    // item than this one.
                    if (GlobalListenAction.listenChapterInfos != null) {
                        txt_listen_title.setText(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_name());
                    }
                    Log.i(TAG, list.toString());
                    isSuccess_list = true;
                    scrollview_listen.onRefreshComplete();
                    tryToShowNormalView();
                } catch (JsonSyntaxException | JSONException e) {
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Clearing the flag keeps a later detail success from switching to the normal view
                // without a list.
                isSuccess_list = false;
                showErrorView();
                scrollview_listen.onRefreshComplete();
            }
        });
    }

    /**
     * 获取听书条目详情
     */
    private void getListenItemDetailInfo() {
        // Called only when no chapters are stored locally. On success the detail goes to the
        // adapter, fills the header and title, and then tries to show the normal view, which still
        // waits for the chapter list.
        RequestParams params = new RequestParams();
        params.add("act", "audio.item.info.get");
        params.add("param", mGson.toJson(ParamsFactory.getAudioItemInfo("", mListenItemInfo.getItem_id() + "")));
        if (Global.DEBUG) {
            Log.i(TAG, params.toString());
        }
        HttpClient.post(this, "http://api.service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseString);
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    mListenItemDetailInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("audio_item_info"), ListenItemDetailInfo.class);
                    mAdapter.setmItemDetailInfo(mListenItemDetailInfo);
                    setupHeader();
                    setTitle(mListenItemDetailInfo.getItem_name());
                    tryToShowNormalView();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    showErrorView();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showErrorView();
            }
        });
    }

    /**
     * Fills the header from mListenItemDetailInfo, so that field must be set first. The duration
     * comes from the item's file_length split on colons: "2:35" shows as 2 hours 35 minutes, and
     * an empty value shows an unknown duration.
     */
    protected void setupHeader() {
        ImageView img_conver = (ImageView) headerView.findViewById(R.id.img_conver);
        TextView txt_title = (TextView) headerView.findViewById(R.id.txt_title);
        TextView txt_artist = (TextView) headerView.findViewById(R.id.txt_artist);
        TextView txt_chapter_num = (TextView) headerView.findViewById(R.id.txt_chapter_num);
        TextView txt_duration = (TextView) headerView.findViewById(R.id.txt_duration);
        TextView listen_num = (TextView) headerView.findViewById(R.id.listen_num);

        MyImageLoader.loadBitmap(mListenItemDetailInfo.getCover_image(), img_conver, this, R.drawable.magazine_default);
        txt_title.setText(mListenItemDetailInfo.getItem_name());
        txt_artist.setText("播讲：" + mListenItemDetailInfo.getBroadcaster());
        txt_chapter_num.setText("章节：" + mListenItemDetailInfo.getChapter_num() + "章节");
        String file_length = mListenItemInfo.getFile_length();
        if (!TextUtils.isEmpty(file_length)) {
            String[] split = file_length.split(":");
            txt_duration.setText("总时长：" + split[0] + "小时" + split[1] + "分");
        } else {
            txt_duration.setText("总时长：未知时长");
        }
        listen_num.setText(mListenItemDetailInfo.getClick_count());
        TextView txt_label = (TextView) headerView.findViewById(R.id.txt_label);
        txt_label.setText("节目列表（" + mListenItemDetailInfo.getChapter_num() + "）");
        headerView.setVisibility(View.VISIBLE);
    }

    /**
     * 从intent中获取ListenItemInfo对象
     *
     * @param intent
     */
    private void getListenItemInfoFromIntent(Intent intent) {
        // Takes the item from the "ListenItemInfo" extra. If a stored row with the same item_id
        // exists, only its download value is copied over; every other field stays as the intent
        // gave it.
        if (intent != null) {
            mListenItemInfo = (ListenItemInfo) intent.getSerializableExtra("ListenItemInfo");
            try {
                ListenItemInfo findById = mDbUtils_listen_download.findFirst(Selector.from(ListenItemInfo.class).where(WhereBuilder.b("item_id", "=", mListenItemInfo.getItem_id())));
                if (findById != null) {
                    mListenItemInfo.setDownload(findById.getDownload());
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch the views
     * directly.
     */
    class CBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Assumes a shared playlist has been set, since it reads the chapter name at the
                // shared position.
                case "PLAYING_ON":
                    img_listen_play_pause.setSelected(true);
                    // 自动下一集或播放界面切换章节后，迷你播放条显示当前章节
                    txt_listen_title.setText(GlobalListenAction.listenChapterInfos.get(GlobalListenAction.position).getChapter_name());
                    break;
                case "PLAYING_OFF":
                    img_listen_play_pause.setSelected(false);
                    break;
                case "UPDATE_SEEKBAR":
                    // Duration and current position both default to 0 when an extra is missing.
                    seekBar.setMax(intent.getIntExtra("duration", 0));
                    seekBar.setProgress(intent.getIntExtra("currentPosition", 0));
                    break;
                case "BUFFERINGUPDATE_SEEKBAR":
                    seekBar.setSecondaryProgress(intent.getIntExtra("buffering_progress", 0));
                    break;
                case "update":
                    // Passes the chapter carried by the broadcast to the adapter, so its row state
                    // is refreshed.
                    ListenChapterInfo info = (ListenChapterInfo) intent.getSerializableExtra("info");
                    if (info != null) {
                        mAdapter.setItemState(info);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Lists exactly the five actions that onReceive handles.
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
}
