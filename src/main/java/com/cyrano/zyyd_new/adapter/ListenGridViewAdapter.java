/*
 * Binds a list of ListenItemInfo records to grid cells that show a cover, a title and a click
 * count, optionally capped to a display limit. getView inflates a cell or reuses a recycled one,
 * and setUpDataToViewHolder fills it and stores the bound record in the cover's tag. The click
 * listener reads that tag back to open ListenDirectoryActivity with the record as the
 * "ListenItemInfo" extra. addData swaps in a new list and limit, then notifies the grid to redraw.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 听书首页，全部（GridView）列表适配器
 */
public class ListenGridViewAdapter extends BaseAdapter {
	private Context context;
	private List<ListenItemInfo> mList;
	private LayoutInflater inflater;
	/**
	 * Read only by getCount and changed only through addData; for example a value of 6 with 10
	 * records shows 6 cells, while 6 with 4 records shows 4.
	 */
	private int show_num = -1;// 控制显示数量，-1：显示所有

	public ListenGridViewAdapter(Context context, List<ListenItemInfo> mList) {
		this.context = context;
		this.mList = mList;
		this.inflater = LayoutInflater.from(context);
		this.show_num = -1;
	}

	public ListenGridViewAdapter(Context context) {
		this(context, new ArrayList<ListenItemInfo>());
	}

	@Override
	public int getCount() {
		// -1 shows every item; any other value caps the count at the list's size.
		return show_num == -1 || show_num > mList.size() ? mList.size() : show_num;
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_grid_view_listen,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.img_listen_front_cover);
			viewHolder.mTextView_title = (TextView) convertView
					.findViewById(R.id.txt_listen_title);
			viewHolder.mTextView_num = (TextView) convertView
					.findViewById(R.id.txt_listen_num);
			// The listener is attached only when a cell is first inflated, not on reuse. Because
			// it reads the tag at click time instead of capturing position, a recycled cell still
			// opens whichever record was last bound to it.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 第一个子视图（封面）的 tag 中保存了条目信息
					ListenItemInfo info = (ListenItemInfo) ((ViewGroup) v).getChildAt(0).getTag();
					context.startActivity(new Intent(context,
							ListenDirectoryActivity.class).putExtra(
							"ListenItemInfo", info));
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setUpDataToViewHolder(viewHolder, position);
		return convertView;
	}

	/**
	 * 添加全部显示内容
	 * 
	 * @param mList
	 */
	public void addData(List<ListenItemInfo> mList) {
		addData(mList, -1);
	}

	/**
	 * 添加所有显示内容
	 * 
	 * @param mList1
	 * @param showNum
	 *            控制显示数量，-1：显示所有
	 */
	public void addData(List<ListenItemInfo> mList1, int showNum) {
		// The caller's list reference is stored as is, not appended or copied, so the previous
		// records drop out and the grid shares the caller's list from here on.
		mList = mList1;
		show_num = showNum;
		this.notifyDataSetChanged();
	}

	/**
	 * 设置数据,子视图
	 */
	private void setUpDataToViewHolder(ViewHolder viewHolder, int position) {
		ListenItemInfo listenInfo = mList.get(position);

		MyImageLoader.loadBitmap(listenInfo.getCover_image(), viewHolder.mImageView, context, R.drawable.listen_default);
		viewHolder.mTextView_title.setText(listenInfo.getItem_name());
		viewHolder.mTextView_num
				.setText(listenInfo.getClick_count() + "");

		// The tag is refreshed on every bind, so a recycled cell's tag matches the record it now
		// shows, which the click listener relies on.
		viewHolder.mImageView.setTag(mList.get(position));
	}

	class ViewHolder {
		ImageView mImageView;// 封面
		TextView mTextView_title;// 标题
		TextView mTextView_num;// 点击量
	}

}
