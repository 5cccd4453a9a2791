// Stand-in for the PhotoView library's PhotoView, with the (Handler, what, Context) constructor the
// app uses: an ImageView that sends the handler that message when it is tapped (clicked) and
// zooms between 1x and 3x with two fingers.
package uk.co.senab.photoview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private final ScaleGestureDetector zoom;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales the whole view, with no panning or double-tap zoom as PhotoView has.
                float scale = Math.max(1f, Math.min(3f, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public PhotoView(final Handler handler, final int what, Context context) {
        this(context, (AttributeSet) null);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(what);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        zoom.onTouchEvent(event);
        if (!zoom.isInProgress()) {
            super.onTouchEvent(event);
        }
        return true;
    }
}
