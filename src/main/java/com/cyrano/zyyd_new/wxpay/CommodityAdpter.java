/*
 * Keeps its own copy of the goods list and binds each entry to a recycled grid cell through a
 * ViewHolder. set replaces the copy and notifies the grid. getView inflates a cell only when none
 * is recycled and gives a new cell its own state-list background. setupData then fills in name,
 * price and description for the position.
 */
package com.cyrano.zyyd_new.wxpay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.read1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品（阅读卡）网格适配器。The grid is single-choice; the cell of the checked goods is shown
 * with a highlighted background.
 */
public class CommodityAdpter extends BaseAdapter {
    /** 选中的格子背景色 */
    private static final int COLOR_CHECKED = 0xFFFFE7C2;
    /** 未选中的格子背景色 */
    private static final int COLOR_NORMAL = 0xFFF2F2F2;

    private LayoutInflater inflater;
    private List<CommodityInfo> mList;

    public CommodityAdpter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.mList = new ArrayList<CommodityInfo>();
    }

    /**
     * 替换商品列表并刷新。A null list empties the grid.
     */
    public void set(List<CommodityInfo> list) {
        // The entries are copied, so later changes to the caller's list do not reach the grid
        // until set is called again.
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CommodityInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with the parent and attachToRoot false gives the cell layout params from
            // the parent without adding it to the parent.
            convertView = inflater.inflate(R.layout.item_commodity, parent, false);
            // Each cell needs its own drawable, because a drawable carries its view's state.
            convertView.setBackgroundDrawable(createBackground());
            viewHolder = new ViewHolder();
            viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_commodity_name);
            viewHolder.txt_price = (TextView) convertView.findViewById(R.id.txt_commodity_price);
            viewHolder.txt_description = (TextView) convertView.findViewById(R.id.txt_commodity_description);
            convertView.setTag(viewHolder);
        } else {
            // A recycled cell keeps its background and holder; only the data below is bound again.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupData(viewHolder, position);
        return convertView;
    }

    private void setupData(ViewHolder viewHolder, int position) {
        CommodityInfo info = getItem(position);
        viewHolder.txt_name.setText(info.getGoods_name());
        // An empty or null price shows nothing rather than the currency sign alone; otherwise a
        // price of "30" shows as "￥30".
        viewHolder.txt_price.setText(TextUtils.isEmpty(info.getPrice()) ? "" : "￥" + info.getPrice());
        if (TextUtils.isEmpty(info.getDescription())) {
            // GONE frees the description's space. It is set back to VISIBLE when a recycled cell
            // gets an entry that has a description.
            viewHolder.txt_description.setVisibility(View.GONE);
        } else {
            viewHolder.txt_description.setText(info.getDescription());
            viewHolder.txt_description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two solid colours. A choice-mode GridView marks the checked cell as activated (the cell is
     * not Checkable); the checked state is listed too in case the cell ever becomes Checkable.
     */
    private Drawable createBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(COLOR_CHECKED));
        background.addState(new int[] { android.R.attr.state_checked }, new ColorDrawable(COLOR_CHECKED));
        // StateListDrawable uses the first entry whose states match, so this empty catch-all must
        // stay last or it would hide both checked colours.
        background.addState(new int[0], new ColorDrawable(COLOR_NORMAL));
        return background;
    }

    /**
     * Holds the three text views found once per inflated cell, so binding data again needs no
     * findViewById.
     */
    class ViewHolder {
        TextView txt_name;// 商品名称
        TextView txt_price;// 价格
        TextView txt_description;// 说明
    }
}
