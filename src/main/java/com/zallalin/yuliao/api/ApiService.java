/*
 * Wraps the app's server calls as static methods: each builds a parameter map, sends it through
 * CommonUtil.postEncrypted to a URL taken from ApiUrls, and turns the returned text into an
 * ApiResponse or a model object. The info payload is parsed only when the response code is 1000.
 * In that case a private parse helper builds a fresh model with its code set to 1000 and copies
 * JSON fields into it through CommonUtil.optString defaults. Calls that read the user's own
 * account pass the raw payload to UserInfoHelper.applyUserUpdate before reading it. Parsing
 * exceptions are caught and dropped, so callers see defaults, partial lists or null instead.
 */
package com.zallalin.yuliao.api;

import android.content.Context;
import android.os.Build;

import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.Contact;
import com.zallalin.yuliao.model.Detail;
import com.zallalin.yuliao.model.Photo;
import com.zallalin.yuliao.model.GoldInfo;
import com.zallalin.yuliao.model.Order;
import com.zallalin.yuliao.model.Section;
import com.zallalin.yuliao.model.UserInfo;
import com.zallalin.yuliao.model.UserProfile;
import com.zallalin.yuliao.utils.CommonUtil;
import com.zallalin.yuliao.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService {

    /**
     * Sends the user id, ApiUrls.token as phonecode, the text and the device model from
     * Build.MODEL, and returns the parsed response without checking its code.
     */
    public static ApiResponse submitFeedback(String userId, String content) {
        // Each request map is an anonymous HashMap subclass filled by an instance initializer, so
        // the parameters it captures must be effectively final.
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.addFeedbackUrl, new HashMap<String, Object>() {{
            put("userid", userId);
            put("phonecode", ApiUrls.token);
            put("content", content);
            put("phonetype", Build.MODEL);
        }}));
    }

    /**
     * Returns null when the code is not 1000. Otherwise it returns a list, which may be partial:
     * if the third array element is not a JSON object, the first two photos are kept and the rest
     * are dropped.
     */
    public static List<Photo> getPhotoList(String ownerUserId, int pageNo) {
        List<Photo> photoList = null;
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.listPhotoUrl,
                new HashMap<String, Object>() {{
                    put("owneruserid", ownerUserId);
                    put("pageno", Integer.valueOf(pageNo));
                    put("pagesize", 50);
                }}));
        if (response.getCode() == 1000) {
            try {
                // The list is created before the payload is parsed, so info that is not a JSON
                // array yields an empty list rather than null.
                photoList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(response.getInfo());
                for (int i = 0; i < jsonArray.length(); i++) {
                    photoList.add(parsePhoto(jsonArray.getJSONObject(i)));
                }
            } catch (Exception e) {
            }
        }
        return photoList;
    }

    /**
     * Never returns null, because missing keys fall back to their optString defaults. The three
     * values go into giftId, giftName and giftIcon in that order, and islook falls back to "0".
     */
    public static Photo parsePhoto(JSONObject json) {
        Photo photo = new Photo();
        try {
            String giftId = CommonUtil.optString(json, "", "");
            String giftName = CommonUtil.optString(json, "", "");
            String giftIcon = CommonUtil.optString(json, "islook", "0");
            photo.giftId = giftId;
            photo.giftName = giftName;
            photo.giftIcon = giftIcon;
        } catch (Exception e) {
        }
        return photo;
    }

    /**
     * Works like getPhotoList, with pages of 20: null on a non-1000 code, otherwise a list that
     * stops at the first element that fails to parse.
     */
    public static List<UserProfile> getUserFeed(String userId, int pageNo) {
        List<UserProfile> feedList = null;
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.userShowListUrl,
                new HashMap<String, Object>() {{
                    put("userid", userId);
                    put("pageno", Integer.valueOf(pageNo));
                    put("pagesize", 20);
                }}));
        if (response.getCode() == 1000) {
            try {
                feedList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(response.getInfo());
                for (int i = 0; i < jsonArray.length(); i++) {
                    feedList.add(parseFeedItem(jsonArray.getJSONObject(i)));
                }
            } catch (Exception e) {
            }
        }
        return feedList;
    }

    public static UserProfile parseFeedItem(JSONObject json) {
        String id = CommonUtil.optString(json, "", "");
        String hotCount = CommonUtil.optString(json, "hotcnt", "0");
        String showPic = CommonUtil.optString(json, "showpic", "");
        String showVideo = CommonUtil.optString(json, "showvdo", "");
        // The raw type code, defaulting to "0", is converted by UserProfile.getCategoryName, so
        // the stored value is the result of that lookup, not the code.
        String category = UserProfile.getCategoryName(CommonUtil.optString(json, "type", "0"));
        String title = CommonUtil.optString(json, "title", "");
        String likeCount = CommonUtil.optString(json, "zancount", "0");
        String isLiked = CommonUtil.optString(json, "iszan", "0");
        String userId = CommonUtil.optString(json, "userid", "");
        String headImageUrl = CommonUtil.optString(json, "userpic", "");
        String name = CommonUtil.optString(json, "name", "");
        String isLook = CommonUtil.optString(json, "show_look", "0");
        String ctype = CommonUtil.optString(json, "ctype", "0");

        // Values are stored by position into UserProfile fields: hotcnt to hobby, showpic to sex,
        // showvdo to age, the category to avatar, title to height, zancount to weight, iszan to
        // job, userid to city, name to signature, userpic to province, show_look to birthday and
        // ctype to education. Code that reads profiles built here must use this mapping.
        UserProfile userProfile = new UserProfile();
        userProfile.nickname = id;
        userProfile.hobby = hotCount;
        userProfile.sex = showPic;
        userProfile.age = showVideo;
        userProfile.avatar = category;
        userProfile.height = title;
        userProfile.weight = likeCount;
        userProfile.job = isLiked;
        userProfile.city = userId;
        userProfile.signature = name;
        userProfile.province = headImageUrl;
        userProfile.birthday = isLook;
        userProfile.education = ctype;
        return userProfile;
    }

    /**
     * updateFromJson fills the first object's code and info. On 1000 a new object from
     * parseGoldInfo is returned, so nothing else held by the first object carries over. On other
     * codes the first object is returned as is, and callers read its code.
     */
    public static GoldInfo fetchGoldInfo(Context context) {
        GoldInfo goldInfo = new GoldInfo();
        goldInfo.updateFromJson(CommonUtil.postEncrypted(ApiUrls.userCenterUrl, new HashMap<String, Object>() {
            {
                // sessionParam is the only parameter sent.
                put("", UserInfoHelper.ChatConstants.sessionParam);
            }
        }));
        if (goldInfo.getCode() == 1000) {
            return parseGoldInfo(context, goldInfo.getInfo());
        }
        return goldInfo;
    }

    private static GoldInfo parseGoldInfo(Context context, String data) {
        GoldInfo goldInfo = new GoldInfo();
        goldInfo.setCode(1000);
        try {
            // The JSONObject constructor runs before applyUserUpdate, so a payload that is not
            // JSON skips the user update and yields a GoldInfo with code 1000 and no fields set.
            JSONObject json = new JSONObject(data);
            UserInfoHelper.applyUserUpdate(context, data);
            String goldCoin = CommonUtil.optString(json, "goldcoin", "0");
            String showText = CommonUtil.optString(json, "showtext", "");
            String nextCoin = CommonUtil.optString(json, "nextcoin", "");
            String goldLevel = CommonUtil.optString(json, "goldlevel", "0");
            String ylevel = CommonUtil.optString(json, "ylevel", "0");
            String yCoin = CommonUtil.optString(json, "ycoin", "0");
            String isAuth = CommonUtil.optString(json, "isauth", "");
            String showAuth = CommonUtil.optString(json, "showauth", "");
            String levelText = CommonUtil.optString(json, "leveltext", "");
            // goldcoin goes to vipValue, showtext to distance, nextcoin to nextLevelValue,
            // goldlevel to vipLevel, ylevel to charmLevel, ycoin to charmValue, isauth to isAuth,
            // showauth to needAuth and leveltext to explain.
            goldInfo.vipValue = goldCoin;
            goldInfo.distance = showText;
            goldInfo.nextLevelValue = nextCoin;
            goldInfo.vipLevel = goldLevel;
            goldInfo.charmLevel = ylevel;
            goldInfo.charmValue = yCoin;
            goldInfo.isAuth = isAuth;
            goldInfo.needAuth = showAuth;
            goldInfo.explain = levelText;

        } catch (Exception e) {
        }
        return goldInfo;
    }

    public static Section fetchReadList(String pageNo) {
        Section section = new Section();
        // Unlike the int-based list calls, pageNo is sent here as the caller's string, unchanged.
        section.updateFromJson(CommonUtil.postEncrypted(ApiUrls.readMeUrl, new HashMap<String, Object>() {{
            put("pageno", pageNo);
            put("pagesize", 20);
        }}));
        if (section.getCode() == 1000) {
            return parseReadList(section.getInfo());
        }
        return section;
    }

    private static Section parseReadList(String data) {
        Section section = new Section();
        section.setCode(1000);
        try {
            JSONObject json = new JSONObject(data);
            String count = CommonUtil.optString(json, "count", "0");
            String goldLevel = CommonUtil.optString(json, "goldlevel", "0");
            // count is stored in title and goldlevel in subtitle, both before the reader list is
            // parsed.
            section.title = count;
            section.subtitle = goldLevel;
            // readList is optional. items is assigned only after every reader parses, so one bad
            // entry leaves items untouched while title and subtitle are already set.
            if (json.has("readList")) {
                List<UserInfo> readers = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("readList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The concatenation turns the element back into JSON text, because parseUser
                    // takes a string rather than a JSONObject.
                    readers.add(UserInfoHelper.parseUser("" + jsonArray.getJSONObject(i)));
                }
                section.items = readers;
            }
        } catch (Exception e) {
        }
        return section;
    }

    /**
     * Unlike the other list calls, this one never returns null. A non-1000 code gives an empty
     * list, and a failure partway through the array gives the users parsed before it.
     */
    public static List<UserInfo> getFollowList(String type, String userId, int pageNo) {
        // An empty type loads the users following this user instead of the ones it follows
        String url = "".equals(type) ? ApiUrls.listFocusMeUrl : ApiUrls.listFocusUrl;
        String result = CommonUtil.postEncrypted(url, new HashMap<String, Object>() {{
            put("userid", userId);
            put("pageno", Integer.valueOf(pageNo));
            put("pagesize", 20);
        }});

        List<UserInfo> userList = new ArrayList<>();
        try {
            // Parsing the response sits inside the try here, so a failure while reading it also
            // ends in the returned list instead of an exception.
            ApiResponse response = ApiResponse.fromJson(result);
            if (response.getCode() == 1000) {
                JSONArray jsonArray = new JSONArray(response.getInfo());
                for (int i = 0; i < jsonArray.length(); i++) {
                    userList.add(UserInfoHelper.parseUserJson(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
        }
        return userList;
    }

    /**
     * Returns the user from UserInfoHelper.parseUser on 1000. Otherwise it returns the first
     * object, which holds the server's code and info.
     */
    public static UserInfo getUserInfo(String userId) {
        UserInfo userInfo = new UserInfo();
        userInfo.updateFromJson(CommonUtil.postEncrypted(ApiUrls.userMainUrl, new HashMap<String, Object>() {{
            put("userid", userId);
        }}));
        if (userInfo.getCode() == 1000) {
            return UserInfoHelper.parseUser(userInfo.getInfo());
        }
        return userInfo;
    }

    public static ApiResponse getGuardPrice(String userId) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.guardPriceUrl, new HashMap<String, Object>() {{
            put("userid", userId);
        }}));
    }

    /**
     * The amount is passed through as the caller's string, with no numeric check.
     */
    public static ApiResponse transferGoldCoin(String userId, String goldCoin) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.guardGirlUrl, new HashMap<String, Object>() {{
            put("userid", userId);
            put("goldcoin", goldCoin);
        }}));
    }

    /**
     * Any non-empty flag, for example "1", adds the focus.
     */
    public static ApiResponse setFollow(String userId, String flag) {
        String url = ApiUrls.addFocusUrl;
        // An empty flag cancels the focus instead of adding it
        if ("".equals(flag)) {
            url = ApiUrls.cancelFocusUrl;
        }
        return ApiResponse.fromJson(CommonUtil.postEncrypted(url, new HashMap<String, Object>() {{
            put("userid", userId);
        }}));
    }

    public static ApiResponse markVideoFlag(String videoFlag) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.updVideoFlagUrl, new HashMap<String, Object>() {{
            put("videoFlag", videoFlag);
        }}));
    }

    /**
     * listType "1" selects recommendUrl, "2" newUrl and "3" listFocusUrl. Any other value,
     * including null (equals on the literal handles null), falls back to defaultRecommendUrl. The
     * result is null unless the code is 1000.
     */
    public static List<UserInfo> getRecommendList(String pageNo, String listType, Context context) {
        String url = ApiUrls.defaultRecommendUrl;
        if ("1".equals(listType)) {
            url = ApiUrls.recommendUrl;
        } else if ("2".equals(listType)) {
            url = ApiUrls.newUrl;
        } else if ("3".equals(listType)) {
            url = ApiUrls.listFocusUrl;
        }
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(url, new HashMap<String, Object>() {{
            put("pageno", pageNo);
            put("", UserInfoHelper.ChatConstants.sessionParam);
            put("pagesize", 50);
        }}));
        return response.getCode() == 1000 ? UserInfoHelper.parseUserList(response.getInfo()) : null;
    }

    public static List<UserInfo> getRecommendUserList(int pageNo) {
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.recommendListUrl, new HashMap<String, Object>() {{
            put("pageno", Integer.valueOf(pageNo));
            put("pagesize", 50);
        }}));
        return response.getCode() == 1000 ? UserInfoHelper.parseUserList(response.getInfo()) : null;
    }

    public static List<UserInfo> getHomeHotList(int pageNo) {
        // Pages here hold 48 users, while the other list calls use 20 or 50.
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.homeHotUrl, new HashMap<String, Object>() {{
            put("pageno", Integer.valueOf(pageNo));
            put("pagesize", 48);
        }}));
        return response.getCode() == 1000 ? UserInfoHelper.parseUserList(response.getInfo()) : null;
    }

    /**
     * Same pattern as getRecommendUserList, but pageNo is sent as the caller's string.
     */
    public static List<UserInfo> getSubscribeList(String userId, String pageNo) {
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.listGirlsUrl, new HashMap<String, Object>() {{
            put("userid", userId);
            put("pageno", pageNo);
            put("pagesize", 20);
        }}));
        return response.getCode() == 1000 ? UserInfoHelper.parseUserList(response.getInfo()) : null;
    }

    public static ApiResponse submitReport(String userId, String content, String type) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.addReportUrl, new HashMap<String, Object>() {{
            put("userid", userId);
            put("content", content);
            put("type", type);
        }}));
    }

    /**
     * Sends an empty parameter map. On 1000 it returns the object built by parseEarningsSummary;
     * otherwise it returns the first object with the server's code.
     */
    public static Detail getEarningsSummary() {
        Detail detail = new Detail();
        detail.updateFromJson(CommonUtil.postEncrypted(ApiUrls.inviteInfoUrl, new HashMap<>()));
        if (detail.getCode() == 1000) {
            return parseEarningsSummary(detail.getInfo());
        }
        return detail;
    }

    private static Detail parseEarningsSummary(String data) {
        Detail detail = new Detail();
        detail.setCode(1000);
        try {
            JSONObject json = new JSONObject(data);
            String total = CommonUtil.optString(json, "totalcoin", "0");
            String totalCount = CommonUtil.optString(json, "totalcnt", "0");
            String showText = CommonUtil.optString(json, "showtext", "");
            String enableText = CommonUtil.optString(json, "enablecoin", "");
            String listStr = CommonUtil.optString(json, "userList", "");
            String showCount = CommonUtil.optString(json, "showcount", "0");
            String showCoin = CommonUtil.optString(json, "showcoin", "0");
            // totalcoin goes to remark, totalcnt to endTime, showtext to address, enablecoin to
            // startTime, showcount to content and showcoin to name.
            detail.remark = total;
            detail.endTime = totalCount;
            detail.address = showText;
            detail.startTime = enableText;
            detail.content = showCount;
            detail.name = showCoin;
            // userList is read as text with optString and then parsed again by parseUserList into
            // entries.
            detail.entries = UserInfoHelper.parseUserList(listStr);
        } catch (Exception e) {
        }
        return detail;
    }

    /**
     * The stored user data is refreshed from the payload only on a 1000 code. The response is
     * returned either way, so callers must check its code themselves.
     */
    public static ApiResponse receiveInviteCoins(Context context) {
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.inviteRecvUrl, new HashMap<>()));
        if (response.getCode() == 1000) {
            UserInfoHelper.applyUserUpdate(context, response.getInfo());
        }
        return response;
    }

    /**
     * Sends all eight values under the keys shown. Province and city are sent both as names and as
     * ids.
     */
    public static ApiResponse bindBankCard(String openBank, String subBank, String userName, String cardNo, String province, String city, String provinceId, String cityId) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.bindBankUrl, new HashMap<String, Object>() {{
            put("openbank", openBank);
            put("subbank", subBank);
            put("usrname", userName);
            put("cardno", cardNo);
            put("prov", province);
            put("city", city);
            put("provinceid", provinceId);
            put("cityid", cityId);
        }}));
    }

    public static Contact getWithdrawInfo(Context context) {
        Contact contact = new Contact();
        contact.updateFromJson(CommonUtil.postEncrypted(ApiUrls.isBindBankUrl, new HashMap<>()));
        if (contact.getCode() == 1000) {
            return parseWithdrawInfo(context, contact.getInfo());
        }
        return contact;
    }

    /**
     * Builds the withdraw screen data after passing the payload to applyUserUpdate, in the same
     * order and with the same non-JSON behaviour as parseGoldInfo.
     */
    private static Contact parseWithdrawInfo(Context context, String data) {
        JSONObject bankJson;
        Contact contact = new Contact();
        contact.setCode(1000);
        try {
            JSONObject json = new JSONObject(data);
            UserInfoHelper.applyUserUpdate(context, data);
            // isdraw falls back to "1", whereas most fields in this class fall back to "0" or an
            // empty string.
            String status = CommonUtil.optString(json, "isdraw", "1");
            String balance = CommonUtil.optString(json, "", "0");
            String bankName = "";
            String cardNo = "";
            String money = CommonUtil.optString(json, "money", "0");
            // The bank name and card number stay empty when the nested object is absent. If the
            // value is present but not an object, getJSONObject throws and none of the contact
            // fields below are set.
            if (json.has("")) {
                bankJson = json.getJSONObject("");
                bankName = CommonUtil.optString(bankJson, "openbank", "");
                cardNo = CommonUtil.optString(bankJson, "cardno", "");
            }
            // isdraw goes to id, the balance value to phone, openbank to name, cardno to avatarUrl
            // and money to city.
            contact.id = status;
            contact.phone = balance;
            contact.name = bankName;
            contact.avatarUrl = cardNo;
            contact.city = money;
        } catch (Exception e) {
        }
        return contact;
    }

    /**
     * The amount is sent as the caller's string, unchanged.
     */
    public static ApiResponse requestWithdraw(String money) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.drawUrl, new HashMap<String, Object>() {{
            put("money", money);
        }}));
    }

    /**
     * On a non-1000 code the code, info and message are copied into a new Order, so callers read
     * errors from the same type that success returns.
     */
    public static Order getWxProgress(String userId) {
        ApiResponse response = ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.immeLookUrl, new HashMap<String, Object>() {{
            put("userid", userId);
        }}));
        if (response.getCode() == 1000) {
            return parseWxProgress(response.getInfo());
        }
        Order order = new Order();
        order.setCode(response.getCode());
        order.setInfo(response.getInfo());
        order.setMessage(response.getMessage());
        return order;
    }

    /**
     * Unlike the other parse helpers, this one prints the stack trace of a parse failure instead
     * of dropping it silently. The Order still returns with code 1000.
     */
    private static Order parseWxProgress(String data) {
        Order order = new Order();
        order.setCode(1000);
        try {
            JSONObject json = new JSONObject(data);
            String progress = CommonUtil.optString(json, "progress", "0");
            String wxCode = CommonUtil.optString(json, "wxcode", "");
            String state = CommonUtil.optString(json, "state", "0");
            String coinTip = CommonUtil.optString(json, "cointip", "");
            String info = CommonUtil.optString(json, "info", "");
            String extraCoin = CommonUtil.optString(json, "extra_coin", "");

            // progress goes to orderId, wxcode to goodsName, state to status, cointip to price,
            // info to payType and extra_coin to createTime.
            order.orderId = progress;
            order.goodsName = wxCode;
            order.status = state;
            order.price = coinTip;
            order.payType = info;
            order.createTime = extraCoin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return order;
    }

    public static ApiResponse bindWeChat(String wxCode) {
        return ApiResponse.fromJson(CommonUtil.postEncrypted(ApiUrls.addWxCodeUrl, new HashMap<String, Object>() {{
            put("wxcode", wxCode);
        }}));
    }
}
