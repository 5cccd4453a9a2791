// Stand-in for the Hyphenate chat SDK's EMLocalSurfaceView: the view for one's own camera in a
// video call (empty here: the call stand-in carries no video).
package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;

import com.superrtc.sdk.VideoView;

public class EMLocalSurfaceView extends VideoView {

    public EMLocalSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
