/*
 * List adapter with one row per year, each showing the year, an embedded grid of that year's
 * issues and a divider that is hidden on the last row. Each inflated row builds its own
 * MagazineGridViewAdapter once, and binding only feeds it that year's issues. This adapter is the
 * click listener for every inner grid: it recovers the tapped issue from the cell's tagged cover
 * image and opens MagazineDirectoryActivity with a MagazineListInfo built from that issue's ids.
 */
package com.cyrano.zyyd_new.magazine.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.magazine.info.HistoryListItemInfo;
import com.cyrano.zyyd_new.magazine.info.MagazineHistoryListInfo;

import java.util.ArrayList;
import java.util.List;

public class MagazineHistoryListAdapter extends BaseAdapter implements OnItemClickListener{
	private Context context;
	private List<HistoryListItemInfo> mList;
	private LayoutInflater  inflater;

	
	

	public MagazineHistoryListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		mList = new ArrayList<HistoryListItemInfo>();
	}

	@Override
	public int getCount() {
		return mList.size();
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
		if(null == convertView){
			convertView = inflater.inflate(R.layout.item_magazine_history_three, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
			viewHolder.gridView_magazine = (GridView) convertView.findViewById(R.id.gridview);
			// The grid and its adapter are created once per inflated row and travel with the
			// recycled view; setupData later replaces only their data.
			viewHolder.gridView_magazine.setAdapter(new MagazineGridViewAdapter(context));
			// One listener serves every row's grid, because the clicked cell carries its own issue
			// info and the row position is not needed.
			viewHolder.gridView_magazine.setOnItemClickListener(this);
			viewHolder.dividerView = convertView.findViewById(R.id.divider);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setupData(viewHolder, position);
		
		return convertView;
	}
	
	private void setupData(ViewHolder viewHolder , int position){
		// The divider separates rows, so with 3 years the row at position 2 hides it; VISIBLE is
		// set explicitly because a recycled row may arrive with it hidden.
		if(position == mList.size() - 1){
			viewHolder.dividerView.setVisibility(View.GONE);
		}else {
			viewHolder.dividerView.setVisibility(View.VISIBLE);
		}
		HistoryListItemInfo info = mList.get(position);
		viewHolder.txt_date.setText(new StringBuilder().append(info.getItem_year()).toString());
		MagazineGridViewAdapter gridViewAdapter = (MagazineGridViewAdapter) viewHolder.gridView_magazine.getAdapter();
		// Hands this year's issues to the row's grid with no count cap, replacing whatever a
		// recycled row last showed.
		gridViewAdapter.addData(info.getItemdetail());
	}
	
	/**
	 * Keeps the caller's list by reference instead of copying it, so a later clear empties that
	 * same list object.
	 */
	public void addAll(List<HistoryListItemInfo> mList) {
		this.mList = mList;
		this.notifyDataSetChanged();
	}
	

	class ViewHolder{
		TextView txt_date;
		GridView gridView_magazine;
		View dividerView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the cover image (first child) carries the issue info as its tag
		LinearLayout linearLayout = (LinearLayout) view;
		View tempView = linearLayout.getChildAt(0);
		MagazineHistoryListInfo magazineHistoryListInfo = (MagazineHistoryListInfo) tempView.getTag();
		MagazineListInfo magazineListInfo = new MagazineListInfo();
		magazineListInfo.setLastest_id(magazineHistoryListInfo.getItem_id());
		magazineListInfo.setMagazine_id(magazineHistoryListInfo.getMagazine_id());
		context.startActivity(new Intent(context,MagazineDirectoryActivity.class).putExtra("magazineListInfo", magazineListInfo));
	}

	/**
	 * Empties the list in place and notifies the list view, so an empty adapter makes the
	 * activity's loadData request again.
	 */
	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

}
