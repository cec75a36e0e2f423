/*
 * Draws a background ring, a progress arc over it, and the percentage text in the centre. All
 * three are sized from the smaller side of the padded content area. setProgress clamps the value
 * and asks for a redraw; onDraw reads only `progress` and the view's size.
 */
package com.cyrano.zyyd_new.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条（下载进度 0～100），中间显示百分比。
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置进度，超出 0～100 的值按边界处理；可以在任意线程调用。
     */
    public void setProgress(int progress) {
        // Clamps the value: -5 becomes 0 and 150 becomes 100.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > MAX) {
            progress = MAX;
        }
        this.progress = progress;
        // postInvalidate schedules the redraw on the UI thread, so it also works when called from
        // other threads.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(width, height);
        // Nothing is drawn until the view has a positive content size.
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float ringWidth = Math.max(2f, size / 12f);
        // The stroke straddles the radius, so half a ring width comes off each side. For a 200 px
        // square the ring is about 16.7 px wide and the radius about 91.7 px, which keeps the
        // outer edge inside the view.
        float radius = (size - ringWidth) / 2f;

        // 底圈
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawCircle(cx, cy, radius, paint);

        // 进度弧，从正上方顺时针
        paint.setColor(Color.parseColor("#F44336"));
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A start angle of -90° is the top; progress 25 sweeps 90° clockwise to the right-hand
        // side.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

        // 百分比文字
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down until the glyphs are centred on cy.
        canvas.drawText(progress + "%", cx, cy - (fm.ascent + fm.descent) / 2f, paint);
    }
}
