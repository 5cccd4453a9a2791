/*
 * A ViewPager whose swiping is switched off until setScanScroll(true) is called. While the flag is
 * false, both touch hooks return false, so the pager neither intercepts nor consumes touches and
 * they pass to its children or parents.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScanViewPager extends ViewPager {
    /**
     * Starts false. Only touch handling checks this flag.
     */
    private boolean scanScroll = false;

    public NoScanViewPager(Context context) {
        super(context);
    }

    public NoScanViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scanning) {
        this.scanScroll = scanning;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scanScroll) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scanScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}
