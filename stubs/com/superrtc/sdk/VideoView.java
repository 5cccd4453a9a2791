// Stand-in for the video view of the call engine bundled with the Hyphenate chat SDK: the surface a
// call's video would be drawn on, with its scale mode and renderer. The call stand-in carries no
// video, so the surface stays empty, the scale mode has nothing to scale and the renderer holds
// nothing to free.
package com.superrtc.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {

    public enum EMCallViewScaleMode {
        EMCallViewScaleModeAspectFill
    }

    public static class Renderer {

        public void dispose() {
        }
    }

    private final Renderer renderer = new Renderer();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleMode(EMCallViewScaleMode scaleMode) {
    }

    public Renderer getRenderer() {
        return renderer;
    }
}
