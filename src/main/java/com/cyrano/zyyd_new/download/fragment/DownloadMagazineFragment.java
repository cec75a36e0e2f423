package com.cyrano.zyyd_new.download.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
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
import com.cyrano.zyyd_new.download.adapter.MagazineDownloadAdapter;
import com.cyrano.zyyd_new.info.MagazineArticleListImageInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineArticlesReadInfo;
import com.cyrano.zyyd_new.info.MagazineItemInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.utils.CacheUtils;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;

import java.io.File;
import java.util.List;

/**
 * Lists magazine issues stored in the local "magazine_download" database. Rows load ten at a time
 * as the user pulls from the end, and a multi-select mode deletes issues together with their
 * stored articles.
 */
public class DownloadMagazineFragment extends BaseFragment implements View.OnClickListener  {

    private PullToRefreshListView mListView;
    private MagazineDownloadAdapter mAdapter;

    private DbUtils mDbUtils;

    // 一页读取10条数据
    protected int PAGE_LIMIT_COUNT = 10;

    private View choice_bar;
    private TextView selected_all;
    private TextView delete;

    private OnChoiceModeChangedListener onChoiceModeChangedListener;
    private PersonSharedPreferences psp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picked-recommendations fragment goes into R.id.fragment_picked inside this
        // fragment's own layout.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_picked,
                new DownloadPickedMagazineFragment()).commit();
        // Edit and cancel arrive as broadcasts. Only an intent whose "current" extra is 0 acts
        // here; a missing extra reads as -1 and is ignored.
        getActivity().registerReceiver(editReceiver = new EditBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "onEditClicked":
                        if (intent.getIntExtra("current", -1) == 0) {
                            mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            setInChoiceMode();
                            mAdapter.setChoiceMode(true);
                        }
                        break;
                    case "onChancelClicked":
                        if (intent.getIntExtra("current", -1) == 0) {
                            // Positions start at 1 because position 0 of the pull-to-refresh list
                            // is its header row. With 3 items, positions 1 to 3 are unchecked.
                            for (int i = 1; i <= mAdapter.getCount(); i++) {
                                mListView.getRefreshableView().setItemChecked(i, false);
                            }
                            mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                            setOutOfChoiceMode();
                            mAdapter.setChoiceMode(false);
                        }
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
        return R.layout.fragment_download_empty_magazine;
    }

    @Override
    public void initView() {
        psp = new PersonSharedPreferences(getActivity());
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.listview_magazine);
        // Only the pull from the end is enabled, and it loads the next page from the database.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mAdapter = new MagazineDownloadAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        choice_bar = rootView.findViewById(R.id.choice_bar);
        selected_all = (TextView) rootView.findViewById(R.id.selected_all);
        delete = (TextView) rootView.findViewById(R.id.delete);

        mDbUtils = DbUtils.create(getActivity(), "magazine_download");
        try {
            // A single stored row is enough to mark the cache as present.
            MagazineItemInfo itemInfo = mDbUtils.findFirst(Selector.from(MagazineItemInfo.class));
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
                // Another page loads only while fewer rows are shown than totle_num. Otherwise
                // message 1 ends the pull after one second and shows the no-more toast.
                if (mAdapter.getCount() < totle_num) {
                    try {
                        getDataFromDb(++page_num);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        });
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In choice mode a tap only toggles a check, so the toolbar is refreshed from the
                // checked count. The label reads "取消全选" when every row is checked, and the delete
                // label shows the count.
                if (mListView.getRefreshableView().getChoiceMode() != ListView.CHOICE_MODE_NONE) {

                    if (mListView.getRefreshableView().getCheckedItemCount() == mAdapter.getCount()) {
                        selected_all.setText("取消全选");
                    } else {
                        selected_all.setText("全选");
                    }
                    delete.setText("删除(" + mListView.getRefreshableView().getCheckedItemCount() + ")");
                } else {
                    // position counts the header row, hence the minus one. Only items whose load
                    // state is not 0 open the directory, and the item id is passed as the latest
                    // issue id.
                    if (mAdapter.getItem(position - 1).getLoad_state() != 0) {
                        MagazineItemInfo item = mAdapter.getItem(position - 1);
                        MagazineListInfo listInfo = new MagazineListInfo();
                        listInfo.setMagazine_id("" + item.getMagazine_id());
                        listInfo.setLastest_id("" + item.getItem_id());
                        listInfo.setContent(item.getClass_name());

                        startActivity(new Intent(getActivity(), MagazineDirectoryActivity.class).putExtra("magazineListInfo", listInfo));
                    }

                }

            }
        });
        delete.setOnClickListener(this);
        selected_all.setOnClickListener(this);
    }

    /**
     * Message 1 ends the pending pull and tells the user there is nothing more to load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mListView.onRefreshComplete();
                    Toast.makeText(getActivity(), "已经没有更多", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    protected int page_num;
    protected int totle_num;
    protected ModulePageInfo mListPageInfo;

    @Override
    public void loadData() {

    }

    /**
     * The offset is the adapter's current row count, so each call reads the rows after those
     * already shown. For example, with 20 rows shown the query reads rows 20 to 29.
     */
    protected void getDataFromDb(int page_num) throws DbException {
        List<MagazineItemInfo> itemInfos = mDbUtils.findAll(Selector.from(MagazineItemInfo.class).limit(PAGE_LIMIT_COUNT).offset(mAdapter.getCount()));
        totle_num = (int) mDbUtils.count(MagazineItemInfo.class);
        Log.i("期刊数据", itemInfos.toString());
        if (itemInfos != null) {
            mAdapter.addAll(itemInfos);
        }
        mListView.setVisibility(View.VISIBLE);
        mListView.onRefreshComplete();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rows are shown only when the user is logged in and the database holds rows. The adapter
        // is cleared first, so each start reloads from the first page instead of appending the
        // same rows again.
        if (psp.getPersonPreferences().getBoolean("login_state", false) && hasDataInDb()) {
            mListView.setVisibility(View.VISIBLE);
            if (onChoiceModeChangedListener != null) {
                onChoiceModeChangedListener.onDataLoad(0);
            }
            try {
                mAdapter.clean();
                getDataFromDb(0);
            } catch (DbException e) {
                e.printStackTrace();
            }
            dismissAllViews();
            dismissDialog();
        } else {
            Log.i("登录状态", "未登录");
            if (onChoiceModeChangedListener != null) {
                onChoiceModeChangedListener.onDataEmpty(0);
            }
            mListView.setVisibility(View.GONE);
            tryToShowNormalView();
        }
    }

    /**
     * A database error counts as having no data.
     */
    private boolean hasDataInDb() {
        try {
            return mDbUtils.count(MagazineItemInfo.class) > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears every check and hides the toolbar. When the adapter is empty the listener gets
     * onDataEmpty instead of onOutOfChoiceMode.
     */
    public void setOutOfChoiceMode() {
        mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.getRefreshableView().clearChoices();

        choice_bar.setVisibility(View.GONE);
        delete.setText("删除");
        selected_all.setText("全选");
        mAdapter.setChoiceMode(false);
        choice_bar.setVisibility(View.GONE);
        if (onChoiceModeChangedListener != null) {
            if (mAdapter.getCount() == 0) {
                onChoiceModeChangedListener.onDataEmpty(0);
            } else {
                onChoiceModeChangedListener.onOutOfChoiceMode(0);
            }

        }
    }

    public void setInChoiceMode() {
        mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter.setChoiceMode(true);
        choice_bar.setVisibility(View.VISIBLE);
        if (onChoiceModeChangedListener != null) {
            onChoiceModeChangedListener.onInChoiceMode(0);
        }
    }

    public void setOnChoiceModeChangedListener(OnChoiceModeChangedListener onChoiceModeChangedListener) {
        this.onChoiceModeChangedListener = onChoiceModeChangedListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selected_all:
                // The button's own text decides the action. "全选" checks positions 1 to count,
                // skipping header position 0; any other text clears all checks.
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
                // copy, since leaving choice mode clears the list's own checked positions
                SparseBooleanArray positions = mListView.getRefreshableView().getCheckedItemPositions().clone();
                for (int i = positions.size() - 1; i >= 0; i--) {
                    try {
                        if (positions.valueAt(i)) {
                            // list positions are shifted by one for the refresh header
                            int index = positions.keyAt(i) - 1;
                            List<MagazineItemInfo> data = mAdapter.getData();
                            // The stored articles, matched by item_id, with their image rows
                            // and bodies, and its image files, are deleted before the issue row itself.
                            List<MagazineArticleListInfo> list = mDbUtils.findAll(Selector.from(MagazineArticleListInfo.class).where(WhereBuilder.b("item_id", "=", data.get(index).getItem_id())));
                            for (MagazineArticleListInfo article : list) {
                                mDbUtils.deleteAll(mDbUtils.findAll(Selector.from(MagazineArticleListImageInfo.class).where(WhereBuilder.b("magazine_article_id", "=", article.getMagazine_article_id()))));
                                mDbUtils.deleteById(MagazineArticlesReadInfo.class, article.getMagazine_article_id());
                            }
                            String cover = data.get(index).getImage(); // file://<image dir>/<item_id>/0/0.jpg once downloaded
                            if (cover != null && cover.startsWith("file://")) {
                                mDbUtils.deleteAll(mDbUtils.findAll(Selector.from(MagazineArticleListImageInfo.class).where(WhereBuilder.b("article_image_path", "=", cover))));
                                CacheUtils.delete(new File(cover.substring("file://".length())).getParentFile().getParentFile());
                            }
                            mDbUtils.deleteAll(list);
                            mDbUtils.delete(data.get(index));
                            data.remove(index);
                        }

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

                selected_all.setText("全选");
                delete.setText("删除");
                break;
            case R.id.txt_register:
                Toast.makeText(getActivity(), "待开发", Toast.LENGTH_SHORT).show();
                break;
            case R.id.txt_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
        }
    }
}
