// Stand-in for Tencent LiteAV's TXLiveConstants: the render mode and player event codes the app
// uses (error codes are negative).
package com.tencent.rtmp;

public class TXLiveConstants {

    public static final int RENDER_MODE_FULL_FILL_SCREEN = 0;

    /**
     * These codes differ from LiteAV's own (2004 for play begin), so compare by name, never by
     * number.
     */
    public static final int PLAY_EVT_PLAY_BEGIN = 1;

    public static final int PLAY_EVT_PLAY_PROGRESS = 2;

    public static final int PLAY_EVT_PLAY_END = 3;

    public static final int PLAY_EVT_PLAY_LOADING = 4;

    public static final int PLAY_ERR_NET_DISCONNECT = -1;
}
