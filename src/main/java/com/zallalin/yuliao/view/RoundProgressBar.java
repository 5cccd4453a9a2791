/*
 * Draws a full grey ring, then an arc over it that starts at the top and sweeps 360 × progress /
 * max degrees clockwise. The setters store volatile fields and call postInvalidate, so a redraw is
 * scheduled on the UI thread whichever thread calls them.
 */
package com.zallalin.yuliao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条: 按 progress/max 画出圆环的弧度; setProgress 可在非UI线程调用
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int max = 100;
    private volatile int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        // Progress is capped against the max in force at call time. With max 100, a progress of
        // 130 becomes 100 and draws a full ring.
        this.progress = Math.min(progress, max);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the oval by half the stroke width keeps the stroke inside the view. A 4 dp
        // stroke at density 2 is 8 px, so the inset is 4 px per side.
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFFFF4F8B);
        // When max is 0 or negative, no progress arc is drawn, leaving only the grey ring.
        if (max > 0) {
            // For example, 25 of 100 gives a 90° sweep, from the top to the three o'clock
            // position.
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
