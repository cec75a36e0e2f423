/*
 * Grid adapter that shows past issues as cells with a cover image and a volume label. addData
 * swaps in the caller's list by reference and can cap the reported count through show_num, where
 * -1 means show every item. Each cover ImageView is tagged with its issue info so that a click
 * handler can recover the issue from the cell's first child.
 */
package com.cyrano.zyyd_new.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.magazine.info.MagazineHistoryListInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MagazineGridViewAdapter extends BaseAdapter {
	private List<MagazineHistoryListInfo> mList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Count override: -1 reports the list size; any other value is reported as is, so 10 items
	 * with show_num 4 give 4 cells, always the first four.
	 */
	private int show_num = -1;


	/**
	 * Keeps the given list itself, so later changes to it by the caller show up here after
	 * notifyDataSetChanged.
	 */
	public MagazineGridViewAdapter(Context context, List<MagazineHistoryListInfo> mList) {
		super();
		this.context = context;
		this.mList = mList;
		inflater = LayoutInflater.from(context);
		show_num = -1;
		
	}
	
	public MagazineGridViewAdapter(Context context) {
		this(context, new ArrayList<MagazineHistoryListInfo>());
	}

	@Override
	public int getCount() {
		return show_num == -1 ? mList.size() : show_num;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates and looks up the views only for a new cell; a recycled cell reuses the holder
		// stored in its tag.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_grid_view_magazine, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.img_conver);
			viewHolder.mTextView_title = (TextView) convertView.findViewById(R.id.txt_volume);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setUpDataToViewHolder(viewHolder, position);
		return convertView;
	}
	
	public void addData(List<MagazineHistoryListInfo> mList) {
		addData(mList, -1);
	}
	
	/**
	 * Replaces the list and the cap together and then notifies the grid, so a later addData(list)
	 * also resets any earlier cap to -1.
	 */
	public void addData(List<MagazineHistoryListInfo> mList,int show_num) {
		this.mList = mList;
		this.show_num = show_num;
		this.notifyDataSetChanged();
	}

	private void setUpDataToViewHolder(ViewHolder viewHolder, int position) {
		MagazineHistoryListInfo magazineHistoryListInfo = mList.get(position);
		MyImageLoader.loadBitmap(magazineHistoryListInfo.getCover_image(),
				viewHolder.mImageView, context);
		// MagazineHistoryListAdapter.onItemClick reads this tag back from the cell's first child
		// to learn which issue was tapped.
		viewHolder.mImageView.setTag(magazineHistoryListInfo);
		viewHolder.mTextView_title.setText(magazineHistoryListInfo.getVolume());
	}

	class ViewHolder {
		ImageView mImageView;
		TextView mTextView_title;
	}
	


}
