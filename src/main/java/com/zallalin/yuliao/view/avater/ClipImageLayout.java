/*
 * A child ImageView is driven by one shared Matrix. setImageBitmap scales the bitmap so it covers
 * a centred square frame. Touch events then post translations and pinch scales onto that same
 * matrix. clip() draws the original bitmap through the matrix into a bitmap the size of the frame,
 * shifted so the frame's top-left corner becomes the origin. The frame is recomputed from the
 * current size on every call, so the outline drawn in dispatchDraw and the clipped area match.
 * clip() returns null until a bitmap is set and the view has a width.
 */
package com.zallalin.yuliao.view.avater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 头像裁剪: 图片可拖动、双指缩放, 中间的正方形框内的部分由 clip() 返回
 */
public class ClipImageLayout extends RelativeLayout {

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * last holds the previous pointer position for one-finger drags. lastSpacing holds the finger
     * distance at the previous pinch step, where 0 means there is no baseline yet.
     */
    private final PointF last = new PointF();
    private float lastSpacing;
    private Bitmap bitmap;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** 裁剪框: 居中的正方形, 边长为宽高中较小者 */
    private RectF frame() {
        float side = Math.min(getWidth(), getHeight());
        // For a 1080×1600 view, the side is 1080, left is 0 and top is 260.
        float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        return new RectF(left, top, left + side, top + side);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // Before layout the width is 0 and the frame would be empty, so fitting is deferred to a
        // runnable posted to the view's message queue.
        if (getWidth() > 0) {
            fitToFrame();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    fitToFrame();
                }
            });
        }
    }

    /** 缩放图片使其铺满裁剪框并居中 */
    private void fitToFrame() {
        if (bitmap == null) {
            return;
        }
        RectF frame = frame();
        // Taking the larger ratio makes the image cover the frame on both axes. For an 800×400
        // bitmap and a 1080 frame the ratios are 1.35 and 2.7, so the scale is 2.7 and the scaled
        // width of 2160 overhangs the frame.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // The translation centres the scaled image on the frame. Continuing the example, x = 540 −
        // 2160/2 = −540.
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2,
                frame.centerY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // A baseline of 0, set after a finger lifts, makes the first move only record
                    // the spacing, so the image never jumps in scale. The pivot is the view's
                    // centre: going from 200 to 300 px spacing scales by 1.5 about the centre.
                    if (lastSpacing > 0) {
                        float scale = spacing / lastSpacing;
                        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
                    }
                    lastSpacing = spacing;
                } else {
                    // A one-finger move adds the offset since the previous event. last is updated
                    // after every move, pinch moves included.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                }
                last.set(event.getX(), event.getY());
                imageView.setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpacing = 0;
                break;
        }
        // Returning true for every event claims the whole gesture, so the later MOVE and UP events
        // reach this view.
        return true;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawRect(frame(), framePaint);
    }

    /** 返回裁剪框内的图片, 没有图片时返回null */
    public Bitmap clip() {
        if (bitmap == null || getWidth() == 0) {
            return null;
        }
        RectF frame = frame();
        // The result has the frame's size in view pixels, not the source bitmap's resolution.
        // Areas the image does not cover stay transparent.
        Bitmap result = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The matrix maps bitmap pixels to view coordinates. Shifting the canvas by the frame's
        // offset first makes the frame's top-left corner land at (0,0) of the result.
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, matrix, null);
        return result;
    }
}
