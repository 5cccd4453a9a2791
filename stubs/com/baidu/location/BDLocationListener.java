// Stand-in for the Baidu location SDK's BDLocationListener: gets each fix. The location stand-in
// has no hotspot information, so it never calls onConnectHotSpotMessage.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
