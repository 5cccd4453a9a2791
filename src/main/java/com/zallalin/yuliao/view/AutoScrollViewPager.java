/*
 * A single Runnable reposts itself every interval ms for as long as autoScroll is true.
 * startAutoScroll sets the flag and schedules the first run. Detaching from the window clears the
 * flag and drops the pending run.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that moves to the next page every interval ms once startAutoScroll is called, going
 * back to the first page after the last.
 */
public class AutoScrollViewPager extends ViewPager {

    private long interval = 3000;
    private boolean autoScroll;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // The flag is checked before anything else, so a run that was already queued when the
            // view detached ends the loop instead of rescheduling.
            if (!autoScroll) {
                return;
            }
            if (adapter != null && adapter.getCount() > 1) {
                // The modulo wraps the index: with 4 pages, index 3 goes to 0. With 0 or 1 page
                // nothing moves, but the loop keeps rescheduling itself.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        // A new interval applies from the next repost, not to the run already scheduled.
        this.interval = interval;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing the pending run first keeps repeated start calls from queuing parallel loops
        // that would advance several pages per interval.
        removeCallbacks(nextPage);
        postDelayed(nextPage, interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        autoScroll = false;
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
