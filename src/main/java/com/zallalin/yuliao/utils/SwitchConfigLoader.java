/*
 * Fetches feature and task status flags from the server and copies them into a SwitchConfig.
 * loadSwitchConfig posts an encrypted request, accepts only result code 1000, parses the response
 * info string as JSON and hands it to parseSwitchConfig. Any other outcome, including an
 * exception, yields null.
 */
package com.zallalin.yuliao.utils;

import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.SwitchConfig;

import org.json.JSONObject;

public class SwitchConfigLoader {

    /**
     * Returns null on a non-1000 code or on any thrown exception, so callers must check for null.
     */
    public static SwitchConfig loadSwitchConfig() {
        SwitchConfig switchConfig = null;
        try {
            String result = CommonUtil.postEncrypted(ApiUrls.newUserTasksUrl, null);
            ApiResponse response = ApiResponse.fromJson(result);
            if (response.getCode() == 1000) {
                JSONObject object = new JSONObject(response.getInfo());
                switchConfig = parseSwitchConfig(object);
            }
        } catch (Exception e) {
        }
        return switchConfig;
    }

    /**
     * Reads nine string keys with an empty-string default. Several field names differ from their
     * keys, for example fvideochat maps to chatStatus, autophoto to selfieStatus and everyday to
     * dayRewardState.
     */
    public static SwitchConfig parseSwitchConfig(JSONObject object) {
        SwitchConfig config = new SwitchConfig();

        String mBindPhone = CommonUtil.optString(object, "bindphone", "");
        String mNewGift = CommonUtil.optString(object, "newGift", "");
        String mPrivatePic = CommonUtil.optString(object, "privatepic", "");
        String mEveryDay = CommonUtil.optString(object, "everyday", "");
        String mVideoChat = CommonUtil.optString(object, "videochat", "");
        String mRealPic = CommonUtil.optString(object, "realpic", "");
        String mAutoPhoto = CommonUtil.optString(object, "autophoto", "");
        String mFVideoChat = CommonUtil.optString(object, "fvideochat", "");
        String mIsStartVideo = CommonUtil.optString(object, "isstartvideo", "");

        config.phoneBindStatus = mBindPhone;
        config.newGift = mNewGift;
        config.photosStatus = mPrivatePic;
        config.dayRewardState = mEveryDay;
        config.videoChatStatus = mVideoChat;
        config.upHeadStatus = mRealPic;
        config.selfieStatus = mAutoPhoto;
        config.chatStatus = mFVideoChat;
        config.openVideoStatus = mIsStartVideo;

        return config;
    }

}
