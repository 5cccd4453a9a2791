// Stand-in for the Hyphenate chat SDK's EMOppositeSurfaceView: the view for the other party's
// video in a call (empty here: the call stand-in carries no video).
package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;

import com.superrtc.sdk.VideoView;

public class EMOppositeSurfaceView extends VideoView {

    public EMOppositeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
