// Stand-in for Tencent LiteAV's TXLivePlayConfig: the player's settings; the app keeps the
// defaults, and the player stand-in has none to change.
package com.tencent.rtmp;

public class TXLivePlayConfig {
}
