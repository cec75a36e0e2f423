/*
 * Shows the user's subscriptions in a grid of cover and name cells, using the recommendation cell
 * layout with its follow button hidden. Tapping a cover opens MagazineDirectoryActivity with a
 * MagazineListInfo built from that subscription entry.
 */
package com.cyrano.zyyd_new.attention.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.attention.info.MySubscribeInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;

import java.util.ArrayList;
import java.util.List;

public class MySubscribeListAdapter extends BaseAdapter{
	private BitmapUtils bitmapUtils;
	private List<MySubscribeInfo> mySubscribeInfos = new ArrayList<MySubscribeInfo>();
	private Context context;
	
	/**
	 * The caller's list is kept by reference and no method here replaces it, so new data means
	 * changing that same list and calling notifyDataSetChanged, or building a new adapter.
	 */
	public MySubscribeListAdapter(Context context,List<MySubscribeInfo> mySubscribeInfos) {
		this.context=context;
		this.mySubscribeInfos=mySubscribeInfos;
	}
	@Override
	public int getCount() {
		return mySubscribeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mySubscribeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView ==null){
			mHolder = new ViewHolder();
			// With a null root the view is not attached anywhere despite the true flag, and the
			// root's layout_ attributes are not turned into layout params, so the grid applies its
			// own.
			convertView= LayoutInflater.from(context).inflate(R.layout.item_attention_grid, null,true);
			mHolder.imageView_cover=(ImageView)convertView.findViewById(R.id.img_attention_cover);
			mHolder.textView_magazine_name=(TextView)convertView.findViewById(R.id.txt_attention_name);
			mHolder.checkBox_attention=(TextView)convertView.findViewById(R.id.img_attention);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		mHolder.textView_magazine_name.setText(mySubscribeInfos.get(position).getResource_name());
		bitmapUtils= new BitmapUtils(context);
		bitmapUtils.display(mHolder.imageView_cover,mySubscribeInfos.get(position).getCover_image());
		// The listener is rebuilt on every bind and captures the final position, so a recycled
		// cell opens the item it currently shows without needing a tag.
		mHolder.imageView_cover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MagazineDirectoryActivity.class);
	            MagazineListInfo magazineListInfo = new MagazineListInfo();
	            // The mapping differs from the recommendation adapter: the subscription's item id
	            // becomes the latest id and its resource id becomes the magazine id.
	            magazineListInfo.setLastest_id(mySubscribeInfos.get(position).getItem_id());
	            magazineListInfo.setMagazine_id(mySubscribeInfos.get(position).getResource_id());
	            magazineListInfo.setContent(mySubscribeInfos.get(position).getIntroduction());
	            intent.putExtra("magazineListInfo", magazineListInfo);
	            context.startActivity(intent);		
			}
		});
		// Hidden on every bind, so no cell in this grid offers a follow action.
		mHolder.checkBox_attention.setVisibility(View.GONE);
		return convertView;
	}
	class ViewHolder {
		ImageView imageView_cover;
		TextView textView_magazine_name;
		TextView checkBox_attention;
	}
}
