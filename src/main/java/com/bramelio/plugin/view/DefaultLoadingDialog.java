/*
 * Builds a dialog in code with no title that the user cannot cancel. It shows a spinner followed
 * by a message view in a horizontal row, and setLoadingMsg changes the text.
 */
package com.bramelio.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 默认加载框：转圈和提示文字
 */
public class DefaultLoadingDialog extends Dialog implements BramelioLoading {

    private final TextView msgView;

    public DefaultLoadingDialog(Context context) {
        super(context);
        // requestWindowFeature must run before setContentView, which is why setContentView comes
        // last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // Converts 16 dp to pixels; for example, at density 3.0 the padding is 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        msgView = new TextView(context);
        msgView.setPadding(padding, 0, 0, 0);
        layout.addView(msgView);
        setContentView(layout);
    }

    @Override
    public void setLoadingMsg(String msg) {
        msgView.setText(msg);
    }
}
