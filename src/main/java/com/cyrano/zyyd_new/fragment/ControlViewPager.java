/*
 * A ViewPager whose touch handling hangs on one flag: when the flag is off it neither intercepts
 * nor consumes touches, so those go to other views.
 */
package com.cyrano.zyyd_new.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭手势滑动的 ViewPager。setScanScroll(false) 后不响应用户左右滑动，
 * 但 setCurrentItem() 切换页面不受影响。
 */
public class ControlViewPager extends ViewPager {

    private boolean isScanScroll = true;

    public ControlViewPager(Context context) {
        super(context);
    }

    public ControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param isScanScroll true：可以手势滑动；false：禁止手势滑动
     */
    public void setScanScroll(boolean isScanScroll) {
        this.isScanScroll = isScanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves swipes to child views; && short-circuits, so the parent's
        // handler is not called at all while disabled.
        return isScanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScanScroll && super.onTouchEvent(ev);
    }
}
