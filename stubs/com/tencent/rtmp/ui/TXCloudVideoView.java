// Stand-in for Tencent LiteAV's TXCloudVideoView: the FrameLayout a camera preview or a played
// video is shown in. The LiteAV stand-ins draw no video, so it stays empty and its settings and
// lifecycle calls change nothing.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableHardwareDecode(boolean enable) {
    }

    public void disableLog(boolean disable) {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
