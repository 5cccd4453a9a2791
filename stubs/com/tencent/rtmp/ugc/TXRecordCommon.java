// Stand-in for Tencent LiteAV's TXRecordCommon: the settings, results and listeners of the
// recorder (TXUGCRecord) and the uploader (TXUGCPublish).
package com.tencent.rtmp.ugc;

import android.os.Bundle;

public class TXRecordCommon {

    public interface ITXVideoRecordListener {

        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }

    public interface ITXVideoPublishListener {

        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public static class TXUGCSimpleConfig {

        public int videoQuality;

        public boolean isFront;
    }

    public static class TXRecordResult {

        public int retCode;

        public String descMsg;

        public String videoPath;

        public String coverPath;
    }

    public static class TXPublishParam {

        public String secretId;

        public String signature;

        public String videoPath;

        public String coverPath;
    }

    public static class TXPublishResult {

        public int retCode;

        public String coverURL;

        public String videoURL;
    }
}
