/*
 * Gives each tab of a TabLayout an equal share of the width with dp side margins. It does this by
 * using reflection to reach the library's private LinearLayout that holds the tab views, then
 * resetting each child's padding and layout params.
 */
package com.zallalin.yuliao.utils;

import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class TabLayoutHelper {

    /**
     * Margins are in dp. Only tabs present at call time are changed, so call this after the tabs
     * have been added.
     */
    public static void applyTabMargins(TabLayout tabs, int leftMargin, int rightMargin) {
        Class<?> tabLayout = TabLayout.class;
        Field tabStrip = null;
        try {
            // Looked up on TabLayout itself, which declares the field for subclasses too. If the
            // library lacks it, the tabs keep their own widths.
            tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
        // The field is private, so it must be made accessible before get() can read it from the
        // given instance.
        tabStrip.setAccessible(true);
        LinearLayout llTab = null;
        try {
            llTab = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Converts with the system display metrics. For example, 8dp at density 2.0 gives 16px,
        // and the cast truncates any fraction.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, Resources.getSystem()
                .getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMargin, Resources.getSystem()
                .getDisplayMetrics());

        for (int i = 0; i < llTab.getChildCount(); i++) {
            View child = llTab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 makes the strip split its width evenly among all tabs after
            // the margins are taken out.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams
                    .MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

}
