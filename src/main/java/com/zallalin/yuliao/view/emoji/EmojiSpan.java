/*
 * An image span whose reported font metrics and drawing position center the drawable on the text
 * line, shifted up by a fixed offset.
 */
package com.zallalin.yuliao.view.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {

    private int offset;

	public EmojiSpan(Drawable d, int offset) {
		super(d);
        this.offset = offset;
	}


    /**
     * With a 50 px font (top -40, bottom 10) and a 60 px drawable: top = 30 - 12 = 18 and bottom =
     * 42, so the line gets ascent -42 and descent 18. The width is bounds.right.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;

            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        return rect.right;
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
        float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        int transY = 0;
        // Centers the drawable in the line box, then lifts it by offset; for a line from 0 to 80
        // and a 60 px drawable, it is drawn from y = 10 when offset is 0.
        transY = ((bottom - top) - d.getBounds().bottom) / 2 + top - offset;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

}
