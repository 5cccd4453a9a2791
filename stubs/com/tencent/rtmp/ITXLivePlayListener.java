// Stand-in for Tencent LiteAV's ITXLivePlayListener: the player's events (TXLiveConstants codes,
// negative for errors) and network status.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {

    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
