// Stand-in for the Baidu location SDK's LocationClientOption. Of its settings only the scan span
// matters here: a span of 1000 ms or more repeats the fix at that interval. The mode and the
// process and cache flags have nothing to act on, since the fix is Android's last known location.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }
}
