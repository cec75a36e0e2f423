/*
 * Wraps its children into rows. onMeasure and onLayout walk the visible children in the same order
 * with the same rule: start a new row when the next child, margins included, would overflow the
 * row and the row is not empty. The laid-out positions therefore match the measured size. A row is
 * as tall as its tallest child, and the total height is the sum of the rows plus padding. The
 * LayoutParams overrides give every child MarginLayoutParams, which both passes cast to.
 */
package com.cyrano.zyyd_new.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 搜索热词的流式布局：子 View 从左到右排列，一行放不下就换到下一行，按 MarginLayoutParams 留出边距。
 * 调用方给所有子 View 传的是同一个 LayoutParams 实例，所以这里只读取它，不往里面存每个子 View 的状态。
 */
public class SearchBubbleView extends ViewGroup {

    public SearchBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // 宽度不受限制时只排成一行
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;   // 当前行已占宽度
        int lineHeight = 0;  // 当前行最高的子 View
        int maxWidth = 0;    // 所有行中最宽的
        int totalHeight = 0; // 已完成各行的高度之和

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Measures against the parent's specs with no width used, so each child may take up to
            // the full content width minus its margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // The lineWidth > 0 test keeps a child wider than the row on a row of its own instead
            // of leaving an empty row before it. Example: a row width of 300 with children 120,
            // 120 and 120 wide. The first two make 240; the third would make 360, so it opens row
            // two, and maxWidth is 240.
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                // 换行
                maxWidth = Math.max(maxWidth, lineWidth);
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // The last row is never closed inside the loop, so its width and height are added here.
        // With no visible children both stay 0 and only the padding remains.
        maxWidth = Math.max(maxWidth, lineWidth);
        totalHeight += lineHeight;

        int width = maxWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize returns the spec size under EXACTLY, the smaller of the wanted and spec
        // sizes under AT_MOST, and the wanted size under UNSPECIFIED.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit comes from the final width, so rows break where onMeasure broke them
        // whenever that width equals the one measured.
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // left > getPaddingLeft() marks a non-empty row, the same test as lineWidth > 0 in
            // onMeasure.
            if (left > getPaddingLeft() && left + childWidth > maxRight) {
                // 换行
                left = getPaddingLeft();
                top += lineHeight;
                lineHeight = 0;
            }
            // Each child is placed after its left and top margins and takes its measured size; its
            // right and bottom margins only push the next child away.
            int childLeft = left + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            left += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Margins are copied when the incoming params have them; plain params keep only width and
        // height.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // When a child is added, ViewGroup replaces any params that fail this check through
        // generateLayoutParams(LayoutParams), so the casts in both passes hold.
        return p instanceof MarginLayoutParams;
    }
}
