/*
 * Lists audio classes, each row showing the class name, a "more" link and a nested grid of that
 * class's audio items. Each row gets its own ListenGridViewAdapter once, when the row is inflated,
 * and rebinding only pushes new data into it. The more link finds its class through a position tag
 * refreshed on every bind, then opens ListenListActivity with that class. add replaces the list
 * and an optional show_num cap, where -1 shows all.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.ListenClassListInfo;
import com.cyrano.zyyd_new.listen.activity.ListenListActivity;

import java.util.ArrayList;
import java.util.List;

public class ListenClassListAdapter extends BaseAdapter {

    private Context context;

    private List<ListenClassListInfo> mList;
    private LayoutInflater inflater;

    private int show_num = -1;//显示数量，-1表示全部显示

    public ListenClassListAdapter(Context context) {
        this(context, new ArrayList<ListenClassListInfo>());
    }

    public ListenClassListAdapter(Context context, List<ListenClassListInfo> mList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mList = mList;
    }

    public int getCount() {
        if (show_num == -1 || show_num >= mList.size()) {
            return mList.size();
        } else {
            return show_num;
        }
    }

    public ListenClassListInfo getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listen_class_three, parent, false);
            viewHolder.module_name = (TextView) convertView.findViewById(R.id.module_name);
            viewHolder.text_more = (TextView) convertView.findViewById(R.id.text_more);
            viewHolder.gridview = (GridView) convertView.findViewById(R.id.gridview);
            viewHolder.divider_normal = convertView.findViewById(R.id.divider_normal);
            // Created once per inflated row; setUpData casts the grid's adapter back to this type,
            // so it must stay a ListenGridViewAdapter.
            viewHolder.gridview.setAdapter(new ListenGridViewAdapter(context));

            viewHolder.text_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position tag that setUpData sets, so a recycled row opens the
                    // class it shows now, not the one it was inflated for.
                    int position1 = (Integer) view.getTag();
                    context.startActivity(new Intent(context, ListenListActivity.class).putExtra("class_info", mList.get(position1)));
                }
            });


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        setUpData(viewHolder, position);
        return convertView;
    }

    public void add(List<ListenClassListInfo> datas) {
        // -1 removes any cap.
        add(datas, -1);
    }


    public void add(List<ListenClassListInfo> datas, int show_num) {
        // Replaces the backing list instead of appending to it.
        this.mList = datas;
        this.show_num = show_num;
        notifyDataSetChanged();
    }

    private void setUpData(ViewHolder viewHolder, int position) {
        ListenClassListInfo itemInfo = mList.get(position);
        viewHolder.module_name.setText(itemInfo.getClass_name() + "");

        viewHolder.text_more.setTag(position);

        //复用时沿用已绑定的adapter，只更新数据
        ListenGridViewAdapter viewAdapter = (ListenGridViewAdapter) viewHolder.gridview.getAdapter();
        // Passes the full audio list and its size, so the grid shows every item of the class.
        viewAdapter.addData(itemInfo.getAudio_list(), itemInfo.getAudio_list().size());

        //最后一项不显示分隔符
        if (position == mList.size() - 1) {
            viewHolder.divider_normal.setVisibility(View.GONE);
        } else {
            viewHolder.divider_normal.setVisibility(View.VISIBLE);
        }

    }


    public class ViewHolder {
        TextView module_name;//模块的标题
        TextView text_more;//更多
        GridView gridview;//GridView
        View divider_normal;//分隔符
    }

}
