/*
 * Backs a list of magazine downloads: it keeps MagazineItemInfo records in an in-memory list and
 * inflates one row per record through a ViewHolder kept in the row's tag. Each row shows a cover,
 * name, volume, class name and a label for the download state. Callers append with addAll, empty
 * the list with clean, mark items as downloading by id, and switch a shared choice-mode flag that
 * shows or hides the checkbox on every row.
 */
package com.cyrano.zyyd_new.download.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.MagazineItemInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 期刊下载
 */
public class MagazineDownloadAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Live backing list. getData returns this same object, so a caller's edits change what the
     * adapter shows, and the caller must then notify the adapter.
     */
    private List<MagazineItemInfo> mList;

    public MagazineDownloadAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<MagazineItemInfo>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public MagazineItemInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it shifts when rows above it are removed or
        // inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // View lookups are done only for a new row. A recycled row reuses the holder from its tag,
        // so setupData must reset every view it touches.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_download_magazine, parent, false);
            viewHolder.img_conver = (ImageView) convertView.findViewById(R.id.img_conver);
            viewHolder.txt_load = (TextView) convertView.findViewById(R.id.txt_load);
            viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
            viewHolder.txt_intraduction = (TextView) convertView.findViewById(R.id.txt_intraduction);
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupData(viewHolder, position);
        return convertView;
    }


    class ViewHolder {
        ImageView img_conver;//封面
        TextView txt_name;//名字
        TextView txt_date;//期号
        TextView txt_intraduction;//分类
        TextView txt_load;//下载
        CheckBox checkbox;
    }

    public void addAll(List<MagazineItemInfo> itemInfos) {
        mList.addAll(itemInfos);
        notifyDataSetChanged();
    }

    /**
     * Choice-mode flag read by setupData for every row. It is false by default, so checkboxes
     * start hidden.
     */
    private boolean mode;

    public void setChoiceMode(boolean mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public List<MagazineItemInfo> getData() {
        return mList;
    }

    private void setupData(ViewHolder viewHolder, int position) {
        MagazineItemInfo info = getItem(position);
        Log.i("期刊数据", info.toString());
        MyImageLoader.loadBitmap(info.getImage(), viewHolder.img_conver, context);
        viewHolder.txt_name.setText(info.getItem_name());
        viewHolder.txt_date.setText(info.getVolume());
        viewHolder.txt_intraduction.setText(info.getClass_name());
        // Recycled rows keep their last visibility, so every branch sets it: state 0 shows the
        // downloading label, 1 shows the waiting label, and any other value hides the label.
        if (info.getLoad_state() == 0) {
            viewHolder.txt_load.setText("正在下载");
            viewHolder.txt_load.setVisibility(View.VISIBLE);
        } else if (info.getLoad_state() == 1) {
            viewHolder.txt_load.setText("等待中");
            viewHolder.txt_load.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txt_load.setVisibility(View.GONE);
        }

        if (mode) {
            viewHolder.checkbox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkbox.setVisibility(View.GONE);
        }

    }

    /**
     * Sets state 0 on every record whose id matches, duplicates included. It does not call
     * notifyDataSetChanged, so the label changes only after the caller notifies or the list
     * redraws.
     */
    public void setOnLoadingItemById(int item_id) {
        for (int i = 0; i < mList.size(); i++) {
            if (item_id == mList.get(i).getItem_id()) {
                mList.get(i).setLoad_state(0);
            }
        }
    }

    /**
     * Empties the list without notifying, so a visible list keeps stale rows until the next addAll
     * or notify.
     */
    public void clean() {
        mList.clear();
    }
}
