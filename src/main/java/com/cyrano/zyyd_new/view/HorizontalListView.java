/*
 * Lays out every adapter item once, in a single horizontal LinearLayout inside the scroll view,
 * with no view recycling. setAdapter moves the DataSetObserver from the old adapter to the new one
 * and then rebuilds. Any later change or invalidation of the adapter rebuilds all children again.
 * Each child gets its own click listener, which forwards to the item-click listener.
 */
package com.cyrano.zyyd_new.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向列表：HorizontalScrollView 里放一个横向 LinearLayout，适配器数据变化时重建全部条目。
 * 条目点击回调 OnItemClickListener，position 为适配器下标；这里不是 AdapterView，回调的 parent 为 null。
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout container;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // HorizontalScrollView takes a single direct child. A wrap-content width lets the row grow
        // past the visible width so it can scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering first stops the old adapter's changes from rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private void rebuild() {
        container.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // A null convertView means each item view is built fresh, since the old views were all
            // removed above.
            View child = mAdapter.getView(i, null, container);
            final int position = i;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The listener is read at click time, so a listener set after the rebuild
                        // still gets clicks. The id is asked from the current adapter.
                        mOnItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
                    }
                }
            });
            container.addView(child);
        }
    }
}
