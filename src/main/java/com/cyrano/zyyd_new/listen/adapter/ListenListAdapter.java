/*
 * Shows a list of audio items with cover, title, narrator, chapter count, total length and play
 * count, plus a checkbox that appears only in choice mode. Rows come from addAll, which appends,
 * or refresh, which replaces the whole list. An optional show_num caps how many rows the list view
 * asks for without dropping any data. Each bind reads the item at its position, formats its fields
 * and puts fallback text in place of empty values.
 */
package com.cyrano.zyyd_new.listen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListenListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ListenItemInfo> mList;
    /**
     * Choice mode: when true, every bound row shows its checkbox.
     */
    private boolean mode;
    /**
     * Row cap; a negative value means no cap.
     */
    private int show_num = -1;

    public ListenListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<ListenItemInfo>();
    }

    @Override
    public int getCount() {
        // The cap applies only when it is non-negative and the list holds at least that many
        // items. For example, 10 items with show_num 4 gives 4, 3 items with show_num 4 gives 3,
        // and show_num -1 gives 10.
        return mList.size() >= show_num && show_num >= 0 ? show_num : mList.size();
    }

    @Override
    public ListenItemInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_listen_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_avatar = (ImageView) convertView.findViewById(R.id.img_conver);
            viewHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_listen_name);
            viewHolder.txt_artist = (TextView) convertView.findViewById(R.id.txt_artist);
            viewHolder.txt_chapter = (TextView) convertView.findViewById(R.id.txt_chapter);
            viewHolder.txt_duration = (TextView) convertView.findViewById(R.id.txt_duration);
            viewHolder.txt_listen_num = (TextView) convertView.findViewById(R.id.txt_listen_num);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupData(viewHolder, position);
        return convertView;
    }

    public void addAll(List<ListenItemInfo> listens) {
        // Appending without a cap also clears any earlier cap, because show_num is reset to -1.
        addAll(listens, -1);
    }

    public void addAll(List<ListenItemInfo> listens, int show_num) {
        mList.addAll(listens);
        this.show_num = show_num;
        notifyDataSetChanged();
    }

    public void refresh(List<ListenItemInfo> list) {
        // Uses the caller's list object itself and keeps the current cap.
        mList = list;
        notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    private void setupData(ViewHolder viewHolder, int position) {
        ListenItemInfo info = mList.get(position);
        MyImageLoader.loadBitmap(info.getCover_image(), viewHolder.img_avatar, context, R.drawable.listen_default);
        viewHolder.txt_title.setText(info.getItem_name());
        String broadcaster = info.getBroadcaster();
        // Empty text, or the word null in any letter case, shows the unknown-narrator fallback.
        viewHolder.txt_artist.setText("播讲：" + (TextUtils.isEmpty(broadcaster) || "null".equals(broadcaster.toLowerCase()) ? "未知" : broadcaster));
        // chapter_num is used when present, otherwise subitem_num.
        if (TextUtils.isEmpty(info.getChapter_num())) {
            viewHolder.txt_chapter.setText("章节：" + info.getSubitem_num() + "章节");
        } else {
            viewHolder.txt_chapter.setText("章节：" + info.getChapter_num() + "章节");
        }
        String duration = info.getFile_length();
        if (!TextUtils.isEmpty(duration)) {
            // One part is read as minutes, and two or more as hours then minutes. For example,
            // "2:30" shows 2 hours 30 minutes and "45" shows 45 minutes; parts after the second
            // are ignored.
            String[] times = duration.split(":");
            if (times.length < 2) {
                viewHolder.txt_duration.setText("总时长：" + times[0] + "分");
            } else
                viewHolder.txt_duration.setText("总时长：" + times[0] + "小时" + times[1] + "分");
        } else {
            viewHolder.txt_duration.setText("总时长：" + "未知时长");
        }
        viewHolder.txt_listen_num.setText(info.getClick_count());
        if (mode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Does not refresh the list; rows pick up the new mode when they are next bound.
     */
    public void setChoiceMode(boolean b) {
        this.mode = b;
    }

    public List<ListenItemInfo> getData() {
        return mList;
    }

    /**
     * Empties the data without notifying the list view.
     */
    public void clean() {
        mList.clear();
    }


    class ViewHolder {
        ImageView img_avatar;
        TextView txt_title;
        TextView txt_artist;
        TextView txt_chapter;
        TextView txt_duration;
        TextView txt_listen_num;
        CheckBox checkBox;
    }
}
