/*
 * A Scroller that stretches or shrinks every five-argument startScroll by durationScale, which
 * starts at 1 and leaves durations unchanged.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SpeedScroller extends Scroller {
    private double durationScale = 1;

    public SpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double scale) {
        this.durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // A scale of 2 turns 250 ms into 500; the cast drops fractions, so 0.5 times 251 gives
        // 125.
        int time = (int) (durationScale * duration);
        super.startScroll(startX, startY, dx, dy, time);
    }
}
