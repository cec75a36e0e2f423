/*
 * Shows downloaded listen items stored in the local listen_download database as a list that pages
 * in from the bottom, and lets the user multi-select and delete them. Edit and cancel broadcasts
 * switch the list in and out of multiple-choice mode, and a listener hears load, empty and mode
 * changes tagged with the value 1. onStart reloads the first page only when the user is logged in
 * and rows exist. Pulling up appends ten more rows until the adapter holds them all. Deleting
 * removes each item's chapter rows and its own row, and removes the chapter files on a background
 * thread.
 */
package com.cyrano.zyyd_new.download.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;

import java.io.File;
import java.util.List;

/**
 * 听书
 */
public class DownloadListenFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshListView mListView;
    private ListenListAdapter mAdapter;
    private DbUtils mDbUtils;
    private View choice_bar;
    private TextView delete;
    private TextView selected_all;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places a DownloadPickedMagazineFragment in the fragment_picked container.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_picked, new DownloadPickedMagazineFragment()).commit();
        // The receiver is registered on the activity here and unregistered in onDestroy, so the
        // two stay paired for the fragment's lifetime.
        getActivity().registerReceiver(editReceiver = new EditBroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "onEditClicked":// 点击了title上的编辑按钮
                        // Acts only when the broadcast's current extra is 1, the same value this
                        // fragment reports to its listener. A missing extra gives -1 and is
                        // ignored.
                        if (intent.getIntExtra("current", -1) == 1) {
                            mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            setInChoiceMode();
                            mAdapter.setChoiceMode(true);
                        }
                        break;

                    case "onChancelClicked":// 点击了title上的取消
                        if (intent.getIntExtra("current", -1) == 1) {
                            // List positions run one ahead of adapter indices, so checks go from 1
                            // to the item count. onItemClick subtracts the same offset.
                            for (int i = 1; i <= mAdapter.getCount(); i++) {
                                mListView.getRefreshableView().setItemChecked(i, false);
                            }
                            mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);

                            setOutOfChoiceMode();
                            mAdapter.setChoiceMode(false);

                            delete.setText("删除");
                            selected_all.setText("全选");
                        }
                        break;

                    default:
                        break;
                }
            }
        }, EditBroadcastReceiver.getIntentFilter());
    }

    private EditBroadcastReceiver editReceiver;

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(editReceiver);
        super.onDestroy();
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_download_listen;
    }

    @Override
    public void initView() {
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.listview_magazine);
        // Only pulling from the bottom end triggers onRefresh, which pages in more rows.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new ListenListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        choice_bar = rootView.findViewById(R.id.choice_bar);
        selected_all = (TextView) rootView.findViewById(R.id.selected_all);
        delete = (TextView) rootView.findViewById(R.id.delete);

        // Opens or creates the listen_download database. The same handle serves paging, counting
        // and deletion.
        mDbUtils = DbUtils.create(getActivity(), "listen_download");
        try {
            ListenItemInfo itemInfo = mDbUtils.findFirst(Selector.from(ListenItemInfo.class));
            // One stored item is enough to count as cached. A DbException leaves the flag unset.
            setHasCache(itemInfo != null);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEvent() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    // More rows load only while the adapter holds fewer than the table. For
                    // example, with 10 shown of 23 stored, rows 10 to 19 load, then rows 20 to 22;
                    // at 23 of 23 the else branch just ends the refresh.
                    if (mAdapter.getCount() < mDbUtils.count(ListenItemInfo.class)) {
                        try {
                            getDataFromDb();
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When nothing is left to load, onRefreshComplete runs after one second,
                        // so the refresh indicator stays up that long.
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                                mAdapter.notifyDataSetChanged();
                            }
                        }, 1000);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }

        });

        final ListView refreshableView = mListView.getRefreshableView();
        refreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (refreshableView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                    // Click positions run one ahead of adapter indices, so one is subtracted
                    // before getItem.
                    ListenItemInfo item = mAdapter.getItem(position - 1);
                    startActivity(new Intent(getActivity(), ListenDirectoryActivity.class).putExtra("ListenItemInfo", item));
                } else {
                    // In choice mode the labels follow the checked count. When every row is
                    // checked, the select-all label switches to its cancel text, and the delete
                    // label shows the count, so three checked rows give 删除(3).
                    if (refreshableView.getCheckedItemCount() == mAdapter.getCount()) {
                        selected_all.setText("取消全选");
                    } else {
                        selected_all.setText("全选");
                    }
                    delete.setText("删除(" + refreshableView.getCheckedItemCount() + ")");
                }
            }
        });

        delete.setOnClickListener(this);
        selected_all.setOnClickListener(this);
    }

    /**
     * Message code 1 shows a no-more toast and ends the refresh. Other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    protected int page_num;
    protected int PAGE_LIMIT_COUNT = 10;

    protected void getDataFromDb() throws DbException {
        // The offset is the current adapter count, so each call appends the next PAGE_LIMIT_COUNT
        // rows after those already shown. A DbException goes to the caller.
        List<ListenItemInfo> itemInfos = mDbUtils.findAll(Selector.from(ListenItemInfo.class).limit(PAGE_LIMIT_COUNT).offset(mAdapter.getCount()));
        Log.i("听书下载数据", itemInfos.toString());
        mAdapter.addAll(itemInfos);
        mListView.setVisibility(View.VISIBLE);
        mListView.onRefreshComplete();
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onStart() {
        super.onStart();
        PersonSharedPreferences sharedPreferences = new PersonSharedPreferences(getActivity());
        boolean login_state = sharedPreferences.getPersonPreferences().getBoolean("login_state", false);// 是否已登录，false是未登录网络，true是已登录网络
        // The list is shown only when the user is logged in and at least one row is stored.
        // Otherwise the listener gets onDataEmpty(1) and the list is hidden.
        if (login_state && hasDataInDb()) {//已登录
            mListView.setVisibility(View.VISIBLE);
            if (onChoiceModeChangedListener != null) {
                onChoiceModeChangedListener.onDataLoad(1);
            }
            // Clearing first means each onStart reloads from the first page instead of appending
            // duplicates.
            mAdapter.clean();
            getFirstPageDataFromDb();
            dismissAllViews();
            dismissDialog();
        } else {
            Log.i("登录状态", "未登录");
            if (onChoiceModeChangedListener != null) {
                onChoiceModeChangedListener.onDataEmpty(1);
            }
            mListView.setVisibility(View.GONE);
            tryToShowNormalView();
        }
    }

    private void getFirstPageDataFromDb() {
        try {
            List<ListenItemInfo> itemInfos = mDbUtils.findAll(Selector.from(ListenItemInfo.class).limit(PAGE_LIMIT_COUNT));
            Log.i("听书下载数据", itemInfos.toString());
            mAdapter.refresh(itemInfos);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The list is shown and the refresh ended even if the query failed.
        mListView.setVisibility(View.VISIBLE);
        mListView.onRefreshComplete();
    }

    private boolean hasDataInDb() {
        boolean hasData = false;
        try {
            // A DbException is logged and reported as no data.
            hasData = mDbUtils.count(ListenItemInfo.class) > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return hasData;
    }

    public void setOutOfChoiceMode() {
        if (mListView != null && mAdapter != null) {// views may not be created yet
            mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            mAdapter.setChoiceMode(false);
            // clearChoices drops every checked position, so the next choice mode starts with
            // nothing selected.
            mListView.getRefreshableView().clearChoices();

            choice_bar.setVisibility(View.GONE);
            // The listener gets onDataEmpty when no rows remain and onOutOfChoiceMode otherwise.
            if (onChoiceModeChangedListener != null) {
                if (mAdapter.getCount() == 0) {
                    onChoiceModeChangedListener.onDataEmpty(1);
                } else {
                    onChoiceModeChangedListener.onOutOfChoiceMode(1);
                }
            }
        }
    }

    /**
     * Unlike setOutOfChoiceMode, this method does not check for null, so it must be called only
     * after initView has created the list and adapter.
     */
    public void setInChoiceMode() {
        mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter.setChoiceMode(true);

        choice_bar.setVisibility(View.VISIBLE);

        if (onChoiceModeChangedListener != null) {
            onChoiceModeChangedListener.onInChoiceMode(1);
        }
    }

    private OnChoiceModeChangedListener onChoiceModeChangedListener;

    public void setOnChoiceModeChangedListener(OnChoiceModeChangedListener onChoiceModeChangedListener) {
        this.onChoiceModeChangedListener = onChoiceModeChangedListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selected_all:
                // The toggle is driven by the label text. The select-all text checks positions 1
                // to the item count with the same one-position offset; any other text clears all
                // checks.
                if (selected_all.getText().toString().equals("全选")) {
                    for (int i = 1; i <= mAdapter.getCount(); i++) {
                        mListView.getRefreshableView().setItemChecked(i, true);
                    }
                    mAdapter.notifyDataSetChanged();
                    delete.setText("删除(" + mListView.getRefreshableView().getCheckedItemCount() + ")");
                    selected_all.setText("取消全选");
                } else {
                    mListView.getRefreshableView().clearChoices();
                    mAdapter.notifyDataSetChanged();
                    delete.setText("删除");
                    selected_all.setText("全选");
                }
                break;
            case R.id.delete:
                // Checked ids are cast to int and used as indices into the adapter's live data
                // list, so the array is walked from its end. With [2, 5], index 5 is removed first
                // and index 2 still points at the same item.
                long[] positions = mListView.getRefreshableView().getCheckedItemIds();
                for (int i = positions.length - 1; i >= 0; i--) {
                    long itemId = positions[i];
                    try {
                        int position = (int) itemId;
                        List<ListenItemInfo> data = mAdapter.getData();
                        ListenItemInfo listenItemInfo = data.get(position);
                        // Chapter rows are looked up by the item's item_id before anything is
                        // deleted, so their file paths are still available to deleteFiles.
                        List<ListenChapterInfo> listenChapterInfos = mDbUtils.findAll(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("item_id",
                                "=", listenItemInfo.getItem_id())));
                        deleteFiles(listenChapterInfos);
                        mDbUtils.deleteAll(listenChapterInfos);
                        mDbUtils.delete(listenItemInfo);
                        data.remove(position);
                        // After each deletion the list leaves choice mode and the listener hears
                        // empty or out-of-choice. An empty list is hidden and the normal view
                        // shown instead.
                        setOutOfChoiceMode();
                        if (mAdapter.getCount() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                        } else {
                            mListView.setVisibility(View.GONE);
                            tryToShowNormalView();
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                }
                // Both labels reset to their plain texts once the loop ends.
                selected_all.setText("全选");
                delete.setText("删除");
                break;
            default:
                break;
        }

    }

    /**
     * File removal runs on a new thread so disk work stays off the main thread. It reads paths
     * from the in-memory chapter objects, so the database rows can be deleted at the same time.
     * Empty paths and missing files are skipped.
     */
    private void deleteFiles(final List<ListenChapterInfo> listenChapterInfos) {
        new Thread(new Runnable() {
            public void run() {
                for (ListenChapterInfo listenChapterInfo : listenChapterInfos) {
                    String path = listenChapterInfo.getFile_path();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }).start();
    }
}
