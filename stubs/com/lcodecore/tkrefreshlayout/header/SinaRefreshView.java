// Stand-in for TwinklingRefreshLayout's SinaRefreshView: the header shown while a refresh runs,
// an arrow and a "正在刷新..." label.
package com.lcodecore.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SinaRefreshView extends LinearLayout {

    private final ImageView arrow;
    private final TextView label;

    public SinaRefreshView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        arrow = new ImageView(context);
        addView(arrow);
        label = new TextView(context);
        // This label never changes here; the library's view turns the arrow and changes the text
        // as the pull goes.
        label.setText("正在刷新...");
        addView(label);
    }

    public void setArrowResource(int resId) {
        arrow.setImageResource(resId);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
