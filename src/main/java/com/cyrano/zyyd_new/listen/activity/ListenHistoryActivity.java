/*
 * Shows the listen history stored in a local database table, ten rows at a time, and lets the user
 * open an entry or select and delete entries. initView counts the table's rows into totle_num.
 * loadData uses that count to show either the first page or the empty layout, and each pull from
 * the end loads the next page at an offset equal to the rows already shown. The edit button
 * switches the list between normal mode, where a tap opens the directory screen, and
 * multiple-choice mode, where the choice bar offers select all and delete. Deletions remove rows
 * from both the table and the adapter's list and lower totle_num, which keeps the paging check in
 * step.
 */
package com.cyrano.zyyd_new.listen.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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
import com.lidroid.xutils.exception.DbException;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;

import java.util.List;

public class ListenHistoryActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView txt_edit;
	private PullToRefreshListView mListView;
	private ListenListAdapter mAdapter;
	private DbUtils dbUtils;
	private View layout_empty;
	/**
	 * Row count of the history table, read once in initView and lowered by one for each deleted
	 * row; it stays 0 if counting fails, so the screen then behaves as if it had no history.
	 */
	private long totle_num;
	private final int PAGE_LIMIT_COUNT = 10;
	private View choice_bar;
	private TextView selected_all;
	private TextView delete;

	@Override
	protected int getContentViewId() {
		// dbUtils is created here, and initView's count and every later query go through it, so it
		// must exist before those run.
		dbUtils = DbUtils.create(this, "listen_history");
		return R.layout.activity_listen_history;
	}

	@Override
	protected void initView() {
		setTitle("听书历史");
		try {
			totle_num = dbUtils.count(ListenItemInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Tells the base screen whether stored data exists, judged only from the row count.
		setHasCache(totle_num > 0);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mAdapter = new ListenListAdapter(this);
		mListView.setAdapter(mAdapter);
		// Only pulling up from the end is enabled, since this list only ever appends further pages
		// and never reloads from the top.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		txt_edit = (TextView) findViewById(R.id.txt_edit);
		layout_empty = findViewById(R.id.layout_empty);

		choice_bar = findViewById(R.id.choice_bar);
		selected_all = (TextView) findViewById(R.id.selected_all);
		delete = (TextView) findViewById(R.id.delete);
	}

	@Override
	protected void initEvent() {
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Another page exists while the rows shown are fewer than the total left after
				// deletions. With 25 rows, all 25 shown is not below 25, so loading stops.
				if (mAdapter.getCount() < totle_num) {
					try {
						getDataFromDb();
					} catch (DbException e) {
						e.printStackTrace();
					}
				} else {
					// No query is made; the handler closes the pull after one second and shows the
					// no-more toast.
					mHandler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		});

		mListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Outside choice mode a tap opens the directory screen; position - 1 maps
						// the list position to the adapter index, so position 1 is item 0.
						if (mListView.getRefreshableView().getChoiceMode() == ListView.CHOICE_MODE_NONE) {
							startActivity(new Intent(ListenHistoryActivity.this,
									ListenDirectoryActivity.class).putExtra(
									"ListenItemInfo",
									mAdapter.getItem(position - 1)));
						} else {
							// In choice mode the tap has already toggled the row, so the labels
							// are refreshed from the checked count; with 3 of 3 rows checked the
							// button reads 取消全选 and delete reads 删除(3).
							if (mListView.getRefreshableView().getCheckedItemCount() == mAdapter
									.getCount()) {
								selected_all.setText("取消全选");
							} else {
								selected_all.setText("全选");
							}
							delete.setText("删除("
									+ mListView.getRefreshableView()
											.getCheckedItemCount() + ")");
						}
					}
				});

		txt_edit.setOnClickListener(this);
		delete.setOnClickListener(this);
		selected_all.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		try {
			// Branches on the count from initView, not on the adapter, so the first page is read
			// only when the table had rows.
			if (totle_num > 0) {
				mListView.setVisibility(View.VISIBLE);
				layout_empty.setVisibility(View.GONE);
				getDataFromDb();
			} else {
				mListView.setVisibility(View.GONE);
				layout_empty.setVisibility(View.VISIBLE);
			}
			tryToShowNormalView();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void tryToShowNormalView() {
		super.tryToShowNormalView();
		// The edit button is offered only while there is history to edit.
		if (totle_num > 0) {
			txt_edit.setVisibility(View.VISIBLE);
		} else {
			txt_edit.setVisibility(View.GONE);
		}
	}

	private void getDataFromDb() throws DbException {
		// The offset is the number of rows shown, so rows deleted from the screen (and the table)
		// shift no unshown row past it. With 20 rows shown the offset is 20.
		List<ListenItemInfo> itemInfos = dbUtils.findAll(Selector
				.from(ListenItemInfo.class).limit(PAGE_LIMIT_COUNT)
				.offset(mAdapter.getCount()));
		// New rows are appended and the pull indicator is closed, whether this page was requested
		// by loadData or by a pull.
		mAdapter.addAll(itemInfos);
		Log.i("听书历史数据", itemInfos.toString());
		mListView.onRefreshComplete();
	}

	/**
	 * Handles message 1 only, which onRefresh posts with a delay when every row is already shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mListView.onRefreshComplete();
				Toast.makeText(ListenHistoryActivity.this, "已经没有更多", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_edit:
			// The button's label doubles as the mode flag: 取消 is set only by setInChoiceMode.
			if (txt_edit.getText().toString().equals("取消")) {
				setOutOfChoiceMode();
			} else {
				setInChoiceMode();
			}
			break;
		case R.id.selected_all:
			if (selected_all.getText().toString().equals("全选")) {
				// Checks list positions 1 through the item count, matching the one-row offset used
				// in onItemClick; with 4 items, positions 1 to 4 are checked and delete reads
				// 删除(4).
				for (int i = 1; i <= mAdapter.getCount(); i++) {
					mListView.getRefreshableView().setItemChecked(i, true);
					delete.setText("删除(" + mAdapter.getCount() + ")");
					mAdapter.notifyDataSetChanged();
				}
				selected_all.setText("取消全选");
			} else {
				// Unchecks every row and puts both labels back to their unselected text.
				mListView.getRefreshableView().clearChoices();
				delete.setText("删除");
				mAdapter.notifyDataSetChanged();
				selected_all.setText("全选");
			}
			break;
		case R.id.delete:
			// Each checked id is used below as an index into the adapter's own list, so removing
			// from that list changes what the adapter shows.
			long[] ids = mListView.getRefreshableView().getCheckedItemIds();
			List<ListenItemInfo> listenItemInfos = mAdapter.getData();
			// Working from the last id back means that, when the ids ascend, each removal shifts
			// only entries after the ones still to be removed.
			for (int i = ids.length - 1; i >= 0; i--) {
				try {
					Log.i("选中的ID", ids[i] + "");
					Log.i("书卷", listenItemInfos.toString());
					dbUtils.delete(listenItemInfos.get((int) ids[i]));
					listenItemInfos.remove(listenItemInfos.get((int) ids[i]));
					// Keeps totle_num equal to the rows left in the table, so the check in
					// onRefresh and the offset in getDataFromDb agree.
					totle_num--;
					mAdapter.notifyDataSetChanged();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			// Choices are cleared before leaving choice mode, so no old checks remain when the
			// mode is entered again.
			mListView.getRefreshableView().clearChoices();
			setOutOfChoiceMode();
			// Visibility follows the rows the adapter still holds after the deletions.
			if (mAdapter.getCount() > 0) {
				txt_edit.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.VISIBLE);
				layout_empty.setVisibility(View.GONE);
			} else {
				txt_edit.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				layout_empty.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Switches off both the list's choice mode and the adapter's own choice flag, resets all three
	 * labels and hides the choice bar.
	 */
	private void setOutOfChoiceMode() {
		mListView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		mAdapter.setChoiceMode(false);
		txt_edit.setText("编辑");
		delete.setText("删除");
		selected_all.setText("全选");
		choice_bar.setVisibility(View.GONE);
	}

	/**
	 * Setting the label to 取消 here is what onClick reads to know the screen is in choice mode.
	 */
	private void setInChoiceMode() {
		mListView.getRefreshableView().setChoiceMode(
				ListView.CHOICE_MODE_MULTIPLE);
		mAdapter.setChoiceMode(true);
		txt_edit.setText("取消");
		choice_bar.setVisibility(View.VISIBLE);
	}

}
