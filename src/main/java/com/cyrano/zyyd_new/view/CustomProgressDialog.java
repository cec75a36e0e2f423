/*
 * Builds the whole dialog in code: a horizontal row holding an indeterminate spinner and, when a
 * message is given, a text view to its right. The row is padded by 16 dp, converted to pixels with
 * dp().
 */
package com.cyrano.zyyd_new.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：一个转圈的进度条，message 为 null 时只显示进度条。
 * 点击对话框外部不会关闭，返回键可以关闭。同一个实例可以反复 show() / dismiss()。
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String message) {
        super(context);
        // Window features must be requested before content is added, so this has to run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        int padding = dp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (message != null) {
            TextView txt_message = new TextView(context);
            txt_message.setText(message);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The text's left margin reuses the padding value, so the gap between spinner and text
            // matches the outer padding.
            lp.leftMargin = padding;
            layout.addView(txt_message, lp);
        }

        setContentView(layout);
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 + 0.5, truncated to 24; at
        // density 1.33 it gives 21.28 + 0.5, truncated to 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
