/*
 * Shows magazine categories as rows with a cover image and a class name, optionally capped to a
 * display limit. getView inflates a row or reuses a recycled one through a ViewHolder, and
 * setUpData fills it from the list item at that position. add replaces the whole list and notifies
 * the view.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.MagazineClassInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 杂志分类信息，显示 适配器
 */
public class MagazineClassAdapter extends BaseAdapter {
    private Context context;
    private List<MagazineClassInfo> mList;
    private LayoutInflater inflater;
    private int show_num;// 控制显示数量，-1：显示所有

    public MagazineClassAdapter(Context context) {
        this(context, new ArrayList<MagazineClassInfo>());
    }

    public MagazineClassAdapter(Context context, List<MagazineClassInfo> mList) {
        this(context, mList, -1);
    }

    /**
     * The list is stored as given; it must not be null, since getCount calls size() on it.
     */
    public MagazineClassAdapter(Context context, List<MagazineClassInfo> mList, int show_num) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.show_num = show_num;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        // -1, or any limit at or above the list size, shows every item; for example a limit of 4
        // with 9 categories shows 4.
        return (show_num == -1 || show_num >= mList.size()) ? mList.size() : show_num;
    }

    @Override
    public MagazineClassInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_magazine_class, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_conver = (ImageView) convertView.findViewById(R.id.img_magazine_class_conver);
            viewHolder.txt_class_name = (TextView) convertView.findViewById(R.id.txt_magazine_class_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setUpData(viewHolder, position);
        return convertView;
    }

    /**
     * 添加数据
     * 
     * @param mList1
     */
    public void add(List<MagazineClassInfo> mList1) {
        // Replaces rather than appends, and keeps the current display limit.
        this.mList = mList1;
        this.notifyDataSetChanged();
    }

    /**
     * 设置数据
     * 
     * @param index
     */
    private void setUpData(ViewHolder viewHolder, int index) {
        MagazineClassInfo itemInfo = mList.get(index);
        // Uses the three-argument overload, which passes no placeholder drawable, unlike the other
        // adapters.
        MyImageLoader.loadBitmap(itemInfo.getClass_conver(), viewHolder.img_conver,context);
        viewHolder.txt_class_name.setText(itemInfo.getClass_name());
    }

    class ViewHolder {
        ImageView img_conver;// 封面
        TextView txt_class_name;// 分类 名称
    }

}
