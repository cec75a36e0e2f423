/*
 * Replaces the height spec with AT_MOST so the grid measures every row, not just one screenful,
 * and a parent ScrollView does the scrolling.
 */
package com.cyrano.zyyd_new.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 里的 GridView：测量出全部条目的高度，不自己滚动。
 */
public class GridViewInScrollView extends GridView {

    public GridViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits,
        // leaving 30 bits for the size.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
