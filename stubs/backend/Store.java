/*
 * Answers each API action of the app from in-memory tables that reset rebuilds from
 * stubs/backend/seed.json. handle logs the arguments under the path, finds the caller through the
 * session token, strips the leading slash and ".htm", and dispatches in answer. A Fail becomes its
 * code, any other exception becomes 1001, and an action answer does not know gives null. Helpers
 * read the request through the fields me and req, which only handle sets, so they work only inside
 * a handle call. Every non-private method is synchronized because those two fields are shared.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the in-memory tables and each endpoint of the app's server
 * (config/ApiUrls), answered from what was sent before. Prices and rewards are the params of
 * stubs/backend/seed.json; gold is spent by men (sex "1"), Y-coins are earned by women (sex "0").
 */
final class Store {

    static final String HOST = "http://server.example";
    private static final String[] USER_KEYS = {"userid", "userpic", "name", "sex", "birthday", "sign", "province",
            "city", "constellation", "goldcoin", "ycoin", "goldlevel", "ylevel", "isauth", "authvdo", "vdopic",
            "vdo_state", "auditmsg", "videoflag", "isonline", "isPhone", "isOther",
            "showtime", "tag", "hongbaotip", "createtime"};
    /** sent only in the caller's own user JSON */
    private static final String[] SELF_KEYS = {"username", "encryptedPassword", "sessionKey", "wxcode"};
    private static final String[] TASKS = {"bindphone", "newGift", "privatepic", "everyday", "videochat",
            "realpic", "autophoto", "fvideochat", "isstartvideo"};

    /** An answer; session is set by the endpoints that log in. */
    static final class Reply {
        int code = 1000;
        String msg = "";
        Object info = "";
        String session;
    }

    /** Ends an endpoint with a code other than 1000. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Json<T> {
        Object of(T t) throws Exception;
    }

    private final Random random = new Random();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Set<String> marks = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private JSONObject seed;
    private JSONObject params;
    private int seq;
    /** the caller and the parameters of the request being answered */
    private Map<String, String> me;
    private Map<String, String> req;

    Store() {
        reset();
    }

    synchronized void reset() {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                    StandardCharsets.UTF_8));
            params = seed.getJSONObject("params");
        } catch (Exception e) {
            throw new IllegalStateException("stubs/backend/seed.json", e);
        }
        for (Map<?, ?> m : new Map<?, ?>[] {users, sessions, smsCodes, requests, tables, files}) {
            m.clear();
        }
        marks.clear();
        seq = 10000;
    }

    // ---- test hooks (called through BackendServer) ----

    synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path.startsWith("/") ? path : "/" + path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    synchronized void markPaid(String orderNo) {
        Map<String, String> order = first("order", "orderno", orderNo);
        if (order == null || "1".equals(order.get("state"))) {
            return;
        }
        order.put("state", "1");
        credit(users.get(order.get("userid")), "gold", num(order.get("goldcoin")), "4", null);
    }

    synchronized String addUser(Map<String, String> fields) {
        return newUser(fields).get("userid");
    }

    synchronized void setUser(String userid, Map<String, String> fields) {
        users.get(userid).putAll(fields);
    }

    synchronized Map<String, String> user(String userid) {
        Map<String, String> u = users.get(userid);
        return u == null ? null : new HashMap<>(u);
    }

    synchronized String addShow(String userid, Map<String, String> fields) {
        Map<String, String> show = row("show", "id", String.valueOf(++seq), "userid", userid, "title", "",
                "type", "0", "ctype", "0", "showpic", "", "showvdo", "", "hotcnt", "0", "zancount", "0");
        show.putAll(fields);
        return show.get("id");
    }

    synchronized void setVersion(Map<String, String> fields) throws Exception {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            seed.getJSONObject("version").put(field.getKey(), field.getValue());
        }
    }

    // ---- files ----

    /** Keeps an upload and gives its URL. */
    synchronized String saveFile(byte[] data, String fileName) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0
                ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String name = "f" + (++seq) + ext;
        files.put(name, data);
        return HOST + "/files/" + name;
    }

    /** An upload, or one of the seed's images in stubs/backend/files; "x_org.jpg" is "x.jpg". */
    synchronized byte[] file(String name) {
        String plain = name.replaceFirst("_org(\\.[^.]*)$", "$1");
        for (String n : new String[] {name, plain}) {
            if (files.containsKey(n)) {
                return files.get(n);
            }
            try {
                if (n.matches("[\\w.-]+")) {
                    return Files.readAllBytes(Paths.get("stubs/backend/files", n));
                }
            } catch (Exception e) {
                // not a seed image either
            }
        }
        return null;
    }

    // ---- requests ----

    /** Answers one API request; path is e.g. "/user!login.htm", token the session cookie's value. */
    synchronized Reply handle(String path, Map<String, String> args, String token) {
        List<Map<String, String>> log = requests.get(path);
        if (log == null) {
            requests.put(path, log = new ArrayList<>());
        }
        log.add(new LinkedHashMap<>(args));
        req = args;
        me = token == null ? null : users.get(sessions.get(token));
        if (me != null) {
            me.put("showtime", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        }
        try {
            return answer(path.replaceFirst("^/", "").replaceFirst("\\.htm$", ""));
        } catch (Fail f) {
            return reply(f.code, f.getMessage(), "");
        } catch (Exception e) {
            e.printStackTrace();
            return reply(1001, "服务器错误", "");
        }
    }

    private Reply answer(String action) throws Exception {
        switch (action) {
            // account
            case "user!sendMsgByLogin":
            case "user!sendCode":
                return sendCode(arg("mobile"));
            case "user!noPasswdLogin": {
                String phone = arg("username");
                if (phone.isEmpty() || !arg("code").equals(smsCodes.get(phone))) {
                    throw new Fail(1001, "验证码错误");
                }
                smsCodes.remove(phone);
                Map<String, String> u = first("user", "username", phone);
                if (u == null) {
                    u = first("user", "isPhone", phone);
                }
                return login(u != null ? u : newUser(fields("username", phone, "isPhone", phone)), true);
            }
            case "user!login": {
                Map<String, String> u = first("user", "username", arg("username"));
                if (arg("username").isEmpty() || u == null || !arg("password").equals(u.get("encryptedPassword"))) {
                    throw new Fail(1001, "用户名或密码错误");
                }
                return login(u, true);
            }
            case "user!connect": {
                String key = "openid" + arg("type");
                Map<String, String> u = first("user", key, arg("username"));
                return login(u != null ? u : newUser(fields("username", arg("username"), key, arg("username"),
                        "unionid", arg("unionid"))), true);
            }
            case "user!bdingUser": {
                Map<String, String> u = need();
                if ("5".equals(arg("type"))) {
                    u.put("openid5", arg("openid"));
                    u.put("isOther", arg("openid"));
                    return ok(arg("openid"));
                }
                if (!arg("code").equals(smsCodes.get(arg("openid")))) {
                    throw new Fail(1001, "验证码错误");
                }
                smsCodes.remove(arg("openid"));
                u.put("isPhone", arg("openid"));
                return ok("");
            }
            case "user!updateUser": {
                Map<String, String> u = need();
                for (String k : new String[] {"name", "province", "city", "birthday", "sign", "sex"}) {
                    if (!arg(k).isEmpty()) {
                        u.put(k, arg(k));
                    }
                }
                if (!arg("imgs").isEmpty()) {
                    u.put("imgs", arg("imgs"));
                    u.put("userpic", arg("imgs").split(",")[0]);
                }
                return ok("");
            }
            case "user!setPosition": {
                Map<String, String> u = me != null ? me : other(arg("userid"));
                u.put("longitude", arg("longitude"));
                u.put("latitude", arg("latitude"));
                return ok("");
            }
            case "actions!addAction":
            case "user!addfeedback":
            case "user!addReport":
            case "user!shareShowEnd": {
                Map<String, String> r = row(action, "from", me == null ? "" : me.get("userid"));
                r.putAll(req);
                return ok("");
            }
            // profile
            case "user!userMain": {
                Map<String, String> u = other(arg("userid"));
                if (me != null && me != u) {
                    row("visit", "from", me.get("userid"), "to", u.get("userid"));
                }
                return ok(userJson(u, true));
            }
            case "user!getuserInfo":
                return ok(balances(need()));
            case "user!userCenter": {
                Map<String, String> u = need();
                boolean man = "1".equals(u.get("sex"));
                String[] levels = params.optString("LEVEL_COINS").split(",");
                int level = (int) num(u.get(man ? "goldlevel" : "ylevel"));
                long next = num(levels[Math.min(level + 1, levels.length - 1)]);
                long missing = Math.max(0, next - num(u.get(man ? "goldcoin" : "ycoin")));
                return ok(balances(u).put("isauth", u.get("isauth"))
                        .put("showauth", "1".equals(u.get("isauth")) ? "0" : "1")
                        .put("nextcoin", String.valueOf(next))
                        .put("showtext", "距离下一级还差" + missing + (man ? "金币" : "Y币"))
                        .put("leveltext", seed.optString("leveltext")));
            }
            case "user!readMe": {
                Map<String, String> u = need();
                List<Map<String, String>> visitors = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (Map<String, String> v : newest(rows("visit", "to", u.get("userid")))) {
                    if (seen.add(v.get("from"))) {
                        visitors.add(v);
                    }
                }
                return ok(new JSONObject().put("count", String.valueOf(visitors.size()))
                        .put("goldlevel", u.get("goldlevel"))
                        .put("readList", list(page(visitors),
                                v -> userJson(users.get(v.get("from")), false).put("createtime", v.get("createtime")))));
            }
            case "user!uploadAuthVdo": {
                Map<String, String> u = need();
                u.put("authvdo", arg("authvdo"));
                u.put("vdopic", arg("vdopic"));
                u.put("vdo_state", "0");
                return ok("");
            }
            case "user!updVideoFlag":
                need().put("videoflag", arg("videoFlag"));
                return ok("");
            case "user!firstSendGold": {
                Map<String, String> u = need();
                long count = num(u.get("firstgold"));
                boolean give = "1".equals(u.get("sex")) && count < 3;
                if (give) {
                    u.put("firstgold", String.valueOf(++count));
                    credit(u, "gold", param("FIRST_SEND_GOLD"), "3", null);
                }
                return ok(new JSONObject().put("isshow", give ? "1" : "0").put("goldcounts", String.valueOf(count)));
            }
            case "user!getParam":
                return ok(params);
            case "util!getVersion":
                return ok(seed.getJSONObject("version"));
            case "util!videoSign": {
                long now = System.currentTimeMillis() / 1000;
                String sign = "secretId=YOUR_SECRET_ID&currentTimeStamp=" + now + "&expireTime=" + (now + 86400)
                        + "&random=" + random.nextInt(Integer.MAX_VALUE);
                return ok(Base64.getEncoder().encodeToString(sign.getBytes(StandardCharsets.UTF_8)));
            }
            // home lists: other users, newest first; recommend puts verified users first, hot the
            // highest Y-coins, near the closest, video those who take video calls
            case "home!getNew":
            case "home!getRecommend":
            case "home!getRecommendList":
            case "home!getHomeHot":
            case "home!getNear":
            case "home!getVideo":
                return ok(list(page(homeList(action)), u -> userJson(u, false)));
            // follow
            case "focus!addfocus":
                if (first("follow", "from", need().get("userid"), "to", other(arg("userid")).get("userid")) == null) {
                    row("follow", "from", me.get("userid"), "to", arg("userid"));
                }
                return ok("");
            case "focus!cancelfocus":
                rows("follow").removeAll(rows("follow", "from", need().get("userid"), "to", arg("userid")));
                return ok("");
            case "focus!listfocus":
                return ok(list(page(newest(rows("follow", "from", arg("userid")))),
                        f -> userJson(users.get(f.get("to")), false)));
            case "focus!listfocusme":
                return ok(list(page(newest(rows("follow", "to", arg("userid")))),
                        f -> userJson(users.get(f.get("from")), false)));
            // private photos; a photo's id is its URL
            case "photo!listPhoto":
                return ok(list(page(newest(rows("photo", "userid", arg("owneruserid")))), this::photoJson));
            case "photo!uploadPic":
                for (String pic : arg("pic").split(",")) {
                    if (!pic.isEmpty() && first("photo", "id", pic) == null) {
                        row("photo", "id", pic, "pic", pic, "userid", need().get("userid"));
                    }
                }
                return ok("");
            case "photo!delPic": {
                List<Map<String, String>> mine = rows("photo", "id", arg("picid"), "userid", need().get("userid"));
                if (mine.isEmpty()) {
                    throw new Fail(1001, "照片不存在");
                }
                rows("photo").removeAll(mine);
                return ok("");
            }
            case "photo!lookPic": {
                Map<String, String> photo = first("photo", "id", arg("picid"));
                if (photo == null) {
                    throw new Fail(1001, "照片不存在");
                }
                if (!looked(photo)) {
                    pay(users.get(photo.get("userid")), param("PHOTO_GOLD"), param("PHOTO_GOLD"), "5", 2005);
                    marks.add("look|" + me.get("userid") + "|" + photo.get("id"));
                }
                return ok(balances(me));
            }
            case "photo!islook": {
                Map<String, String> photo = first("photo", "id", arg("picid"));
                need();
                return ok(photo != null && looked(photo) ? "1" : "0");
            }
            // guard
            case "guard!getGuardPrice":
                return ok(String.valueOf(param("GUARD_GOLD")));
            case "guard!guardGirl": {
                Map<String, String> girl = other(arg("userid"));
                long gold = num(arg("goldcoin"));
                if (gold < param("GUARD_GOLD")) {
                    throw new Fail(1001, "守护价格不对");
                }
                need();
                pay(girl, gold, gold, "6", 2006);
                rows("guard").removeAll(rows("guard", "userid", girl.get("userid")));
                row("guard", "userid", girl.get("userid"), "guarduserid", me.get("userid"), "goldcoin", String.valueOf(gold));
                return ok(balances(me));
            }
            case "guard!listGirls":
                return ok(list(page(newest(rows("guard", "guarduserid", arg("userid")))),
                        g -> userJson(users.get(g.get("userid")), false)));
            // gifts
            case "gift!showGift":
                return ok(list(items(seed.getJSONArray("gifts")), this::catalogueJson));
            case "gift!sendGift": {
                Map<String, String> to = other(arg("tuserid"));
                return ok(sendGift(to, catalogue("gifts", arg("giftid")), null));
            }
            case "gift!getRecvGifts":
                return ok(list(page(newest(rows("gift", "to", arg("userid")))), g -> giftJson(g, "from")));
            case "gift!getSendGifts":
                return ok(list(page(newest(rows("gift", "from", arg("userid")))), g -> giftJson(g, "to")));
            case "gift!recvAmount":
                return ok(list(sums(rows("gift", "to", arg("userid"))), g -> giftJson(g, "from")));
            case "gift!sendAmount":
                return ok(list(sums(rows("gift", "from", arg("userid"))), g -> giftJson(g, "to")));
            // coins
            case "coin!getGoldCoinFlow":
            case "coin!getYCoinFlow": {
                Map<String, String> u = need();
                String currency = action.endsWith("YCoinFlow") || "0".equals(u.get("sex")) ? "y" : "gold";
                List<Map<String, String>> flow = new ArrayList<>();
                for (Map<String, String> r : newest(rows("ledger", "userid", u.get("userid"), "currency", currency))) {
                    boolean reward = "3".equals(r.get("source")) || "7".equals(r.get("source"));
                    boolean in = "0".equals(r.get("type"));
                    String type = arg("type");
                    if ("2".equals(type) ? !in : "3".equals(type) ? in && reward
                            : in && !reward && ("y".equals(currency) || "4".equals(r.get("source")))) {
                        flow.add(r);
                    }
                }
                return ok(list(page(flow), r -> new JSONObject(r)));
            }
            case "invite!info":
            case "invite!recvcoin": {
                Map<String, String> u = need();
                boolean man = "1".equals(u.get("sex"));
                List<Map<String, String>> invited = rows("user", "inviter", u.get("userid"));
                long total = invited.size() * param(man ? "TASK_INVITE_GOLD" : "TASK_INVITE_YCOIN");
                long enable = total - num(u.get("invitecoin"));
                if (action.equals("invite!recvcoin")) {
                    if (enable <= 0) {
                        throw new Fail(1001, "没有可领取的奖励");
                    }
                    u.put("invitecoin", String.valueOf(total));
                    credit(u, man ? "gold" : "y", enable, man ? "3" : "7", null);
                    return ok(balances(u));
                }
                return ok(new JSONObject().put("totalcoin", String.valueOf(total))
                        .put("totalcnt", String.valueOf(invited.size()))
                        .put("showtext", "每邀请一位好友注册奖励" + param(man ? "TASK_INVITE_GOLD" : "TASK_INVITE_YCOIN")
                                + (man ? "金币" : "Y币"))
                        .put("enablecoin", String.valueOf(enable))
                        .put("userList", list(newest(invited), i -> userJson(i, false)))
                        .put("showcount", String.valueOf(rows("user!shareShowEnd", "from", u.get("userid")).size()))
                        .put("showcoin", "0"));
            }
            // chat and video billing (delivery is the chat SDK's)
            case "chat!textChat": {
                Map<String, String> to = other(arg("tuserid"));
                need();
                for (int i = 0; i < seed.getJSONArray("badwords").length(); i++) {
                    if (arg("content").contains(seed.getJSONArray("badwords").getString(i))) {
                        throw new Fail(2030, "消息含有违规内容");
                    }
                }
                long cost = "1".equals(me.get("sex")) ? param("CHAT_GOLD") : 0;
                long earn = "0".equals(to.get("sex")) ? cost : 0;
                pay(to, cost, earn, "0", 2003);
                row("chat", "from", me.get("userid"), "to", to.get("userid"), "content", arg("content"));
                return ok(balances(me).put("consumgold", String.valueOf(cost)).put("gainycoin", String.valueOf(earn)));
            }
            case "chat!hallChat": {
                need();
                String type = arg("type");
                long cost = !"1".equals(me.get("sex")) ? 0
                        : param("2".equals(type) ? "HALL_BARRAGE_GOLD" : "1".equals(type) ? "HALL_TOP_GOLD" : "HALL_NORMAL_GOLD");
                pay(null, cost, 0, "7", 2003);
                row("hall", "from", me.get("userid"), "content", arg("content"), "type", type.isEmpty() ? "0" : type);
                return ok(balances(me));
            }
            case "chat!hallChatRecord":
                return ok(list(page(newest(rows("hall"))), h -> userJson(users.get(h.get("from")), false)
                        .put("content", h.get("content")).put("type", h.get("type"))
                        .put("createtime", h.get("createtime"))));
            case "chat!videoChatCheck": {
                Map<String, String> to = other(arg("tuserid"));
                need();
                if ("0".equals(to.get("sex")) && !"1".equals(to.get("videoflag"))) {
                    throw new Fail(1001, "对方未开启视频聊天");
                }
                Map<String, String> man = "1".equals(me.get("sex")) ? me : "1".equals(to.get("sex")) ? to : null;
                if (man != null && !guards(me, to) && num(man.get("goldcoin")) < param("VIDEO_GOLD")) {
                    throw new Fail(man == me ? 2003 : 2004, "金币余额不足");
                }
                return ok("");
            }
            case "chat!videoChat": {
                Map<String, String> to = other(arg("tuserid"));
                need();
                Map<String, String> call = openCall(to);
                if (call == null) {
                    if (!"1".equals(arg("isStart"))) {
                        throw new Fail(1001, "视频聊天未开始");
                    }
                    boolean meMan = "1".equals(me.get("sex"));
                    Map<String, String> man = meMan ? me : "1".equals(to.get("sex")) ? to : null;
                    Map<String, String> woman = meMan ? to : me;
                    call = row("video", "pair", pair(to), "man", man == null ? "" : man.get("userid"),
                            "woman", woman.get("userid"), "consumgold", "0", "earnycoin", "0", "minutes", "0",
                            "open", "1");
                    bill(call);
                } else if (!"1".equals(arg("isStart"))) {
                    bill(call);
                }
                return ok(new JSONObject().put("goldcoin", me.get("goldcoin")).put("goldlevel", me.get("goldlevel"))
                        .put("isguard", guards(me, to) ? "1" : "0"));
            }
            case "chat!videoChatFinish": {
                Map<String, String> to = other(arg("tuserid"));
                need();
                List<Map<String, String>> calls = rows("video", "pair", pair(to));
                Map<String, String> call = calls.isEmpty() ? new HashMap<String, String>() : calls.get(calls.size() - 1);
                call.put("open", "0");
                return ok(balances(me).put("consumgold", call.containsKey("consumgold") ? call.get("consumgold") : "0")
                        .put("earnycoin", call.containsKey("earnycoin") ? call.get("earnycoin") : "0"));
            }
            // tasks
            case "tasks!getnewusertasks": {
                JSONObject o = new JSONObject();
                for (String task : TASKS) {
                    o.put(task, task(need(), task));
                }
                return ok(o);
            }
            case "tasks!addmanbindphonetask":
                return claim("bindphone", "gold", "TASK_BIND_MOBILE_GOLD");
            case "tasks!addbindphonetask":
                return claim("bindphone", "y", "TASK_BIND_MOBILE_YCOIN");
            case "tasks!adddaytask":
                return claim("everyday", "y", "TASK_DAY_SIGN_YCOIN");
            case "tasks!addrealpictask":
                return claim("realpic", "y", "TASK_USERPIC_YCOIN");
            case "tasks!addvideochattask":
                return claim("videochat", "y", "TASK_VIDEO_10MINUTE_YCOIN");
            case "tasks!addfvideochattask":
                return claim("fvideochat", "y", "TASK_VIDEO_5MEN_YCOIN");
            case "tasks!addprivatepictask":
                return claim("privatepic", "y", "TASK_PHOTO_YCOIN");
            case "tasks!addautophototask":
                return claim("autophoto", "y", "TASK_AUTH_YCOIN");
            case "tasks!addisstartvideotask":
                return claim("isstartvideo", "y", "TASK_OPEN_VIDEO_YCOIN");
            // orders, bank, withdrawal
            case "order!getGoldProds":
                return ok(seed.getJSONArray("goldprods"));
            case "order!createOrder": {
                Map<String, String> prod = catalogue("goldprods", arg("cid"));
                long amount = Math.max(1, num(arg("amount")));
                String orderNo = "YL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++seq);
                row("order", "orderno", orderNo, "userid", need().get("userid"), "cid", arg("cid"),
                        "paytype", arg("paytype"), "money", String.valueOf(num(prod.get("money")) * amount),
                        "goldcoin", String.valueOf(amount * num(prod.get(
                                "zfbapporder".equals(arg("paytype")) ? "goldcoin_zfb" : "goldcoin_wx"))),
                        "state", "0");
                return ok(orderNo);
            }
            case "pay!addPayLog": {
                Map<String, String> order = first("order", "orderno", arg("exorderno"), "userid", need().get("userid"));
                if (order == null) {
                    throw new Fail(1001, "订单不存在");
                }
                String nonce = Long.toHexString(random.nextLong());
                String stamp = String.valueOf(System.currentTimeMillis() / 1000);
                String prepay = "wx" + order.get("orderno");
                // This sign is the hex of a Java hashCode, not the MD5 or HMAC-SHA256 signature
                // over the sorted parameters that WeChat Pay defines, so a real WeChat Pay client
                // would reject it.
                String sign = Long.toHexString((prepay + nonce + stamp).hashCode() & 0xffffffffL).toUpperCase();
                return ok(new JSONObject().put("exorderno", order.get("orderno"))
                        .put("paystring", "out_trade_no=" + order.get("orderno") + "&total_amount=" + order.get("money")
                                + "&subject=" + arg("body"))
                        .put("noncestr", nonce).put("prepayid", prepay)
                        .put("partnerid", "19" + order.get("orderno").replaceAll("\\D", ""))
                        .put("timeStamp", stamp).put("appid", "YOUR_WECHAT_APP_ID").put("package", "Sign=WXPay")
                        .put("sign", sign));
            }
            case "order!bdbank": {
                rows("bank").removeAll(rows("bank", "userid", need().get("userid")));
                Map<String, String> bank = row("bank", "userid", me.get("userid"));
                for (String k : new String[] {"openbank", "subbank", "usrname", "cardno", "prov", "city"}) {
                    bank.put(k, arg(k));
                }
                return ok("");
            }
            case "order!isBdBank": {
                Map<String, String> u = need();
                Map<String, String> bank = first("bank", "userid", u.get("userid"));
                JSONObject o = balances(u)
                        .put("isdraw", first("draw", "userid", u.get("userid"), "day", today()) != null ? "1" : "0")
                        .put("money", String.format(Locale.US, "%.2f", num(u.get("ycoin")) * dnum(params.optString("YUAN_PER_YCOIN"))));
                return ok(bank == null ? o : o.put("", new JSONObject(bank)));
            }
            case "order!userDoDraw": {
                Map<String, String> u = need();
                if (first("bank", "userid", u.get("userid")) == null) {
                    throw new Fail(1001, "请先绑定银行卡");
                }
                if (first("draw", "userid", u.get("userid"), "day", today()) != null) {
                    throw new Fail(1001, "今天已提现过了");
                }
                long ycoin = (long) Math.ceil(dnum(arg("money")) / dnum(params.optString("YUAN_PER_YCOIN")));
                if (ycoin <= 0 || ycoin > num(u.get("ycoin"))) {
                    throw new Fail(1001, "余额不足");
                }
                add(u, "ycoin", -ycoin);
                ledger(u, "y", "1", "4", ycoin, null);
                row("draw", "userid", u.get("userid"), "money", arg("money"), "day", today());
                return ok("");
            }
            // shows
            case "show!addshow": {
                Map<String, String> show = row("show", "id", String.valueOf(++seq), "userid", need().get("userid"),
                        "hotcnt", "0", "zancount", "0");
                for (String k : new String[] {"title", "type", "ctype", "showpic", "showvdo"}) {
                    show.put(k, arg(k));
                }
                return ok("");
            }
            case "show!showlist":
                return ok(list(page(newest(rows("show"))), this::showJson));
            case "show!userShowList":
                return ok(list(page(newest(rows("show", "userid", arg("userid")))), this::showJson));
            case "show!showdetail":
                return ok(showJson(show()));
            case "show!addhotcnt":
                add(show(), "hotcnt", 1);
                return ok("");
            case "show!showzan": {
                Map<String, String> show = show();
                if (!marks.add("zan|" + need().get("userid") + "|" + show.get("id"))) {
                    throw new Fail(1001, "已经赞过了");
                }
                add(show, "zancount", 1);
                return ok("");
            }
            case "show!showGifts":
                return ok(list(items(seed.getJSONArray("showgifts")), this::catalogueJson));
            case "show!sendShowGift": {
                Map<String, String> show = show();
                return ok(sendGift(users.get(show.get("userid")), catalogue("showgifts", arg("giftid")), show.get("id")));
            }
            case "show!deleteshow": {
                List<Map<String, String>> mine = rows("show", "id", arg("showid"), "userid", need().get("userid"));
                if (mine.isEmpty()) {
                    throw new Fail(1001, "只能删除自己的作品");
                }
                rows("show").removeAll(mine);
                return ok("");
            }
            case "show!lookshow": {
                Map<String, String> show = show();
                need();
                if ("1".equals(showJson(show).getString("show_look"))) {
                    throw new Fail(2004, "已经解锁过了");
                }
                pay(users.get(show.get("userid")), param("SHOW_LOOK_GOLD"), param("SHOW_LOOK_GOLD"), "9", 2005);
                marks.add("show|" + me.get("userid") + "|" + show.get("id"));
                return ok(balances(me));
            }
            // red packet: a share wins HONGBAO_MONEY; no money left (0) ends the campaign
            case "hongbao!addHongbao": {
                Map<String, String> u = need();
                if (u.containsKey("hongbao")) {
                    return reply(2004, "您已经领取过红包了", u.get("hongbao"));
                }
                if (dnum(params.optString("HONGBAO_MONEY")) <= 0) {
                    throw new Fail(2003, "活动已结束");
                }
                return ok("");
            }
            case "hongbao!finishShare": {
                Map<String, String> u = need();
                if (!u.containsKey("hongbao") && dnum(params.optString("HONGBAO_MONEY")) > 0) {
                    u.put("hongbao", params.optString("HONGBAO_MONEY"));
                }
                return ok("");
            }
            // WeChat exchange: gifts sent to her count towards WX_EXCHANGE_GOLD
            case "wxExchange!immelook": {
                Map<String, String> to = other(arg("userid"));
                long sent = wxGiftsSent(need(), to);
                long needed = param("WX_EXCHANGE_GOLD");
                String wxcode = to.containsKey("wxcode") ? to.get("wxcode") : "";
                boolean open = sent >= needed;
                String left = String.valueOf(Math.max(0, needed - sent));
                String tip = wxcode.isEmpty() ? "对方还没有填写微信号" : "还需赠送价值" + left + "金币的礼物";
                return ok(new JSONObject().put("progress", String.valueOf(Math.min(1.0, needed <= 0 ? 1.0 : (double) sent / needed)))
                        .put("wxcode", open ? wxcode : "").put("state", wxcode.isEmpty() ? "2" : open ? "1" : "0")
                        .put("cointip", left).put("info", tip).put("extra_coin", left));
            }
            case "wxExchange!addwxcode":
                need().put("wxcode", arg("wxcode"));
                return ok("");
            default:
                return null;
        }
    }

    // ---- endpoint helpers ----

    private Reply sendCode(String phone) {
        if (phone.isEmpty()) {
            throw new Fail(1001, "请输入手机号");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        // The code is only printed to standard output and kept in smsCodes, where the smsCode test
        // hook reads it; no SMS is sent, as a real SMS gateway would send one.
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return ok("");
    }

    private Reply login(Map<String, String> u, boolean profileCheck) throws Exception {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, u.get("userid"));
        me = u;
        u.put("isonline", "1");
        Reply r = ok(userJson(u, true));
        r.session = token;
        if (profileCheck && u.get("name").isEmpty()) {
            r.code = 1002;
        }
        return r;
    }

    private Map<String, String> newUser(Map<String, String> fields) {
        Map<String, String> u = fields("sex", "1", "goldcoin", "0", "ycoin", "0", "goldlevel", "0", "ylevel", "0",
                "isauth", "0", "isonline", "0", "videoflag", "0", "hongbaotip", "0", "name", "",
                "createtime", now(), "sessionKey", Long.toHexString(random.nextLong()),
                "encryptedPassword", Long.toHexString(random.nextLong()));
        u.putAll(fields);
        u.put("userid", String.valueOf(++seq));
        users.put(u.get("userid"), u);
        return u;
    }

    private List<Map<String, String>> homeList(final String action) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> u : newest(new ArrayList<>(users.values()))) {
            if (u != me && (!action.equals("home!getVideo") || "1".equals(u.get("videoflag")))) {
                list.add(u);
            }
        }
        if (action.equals("home!getHomeHot")) {
            list.sort((a, b) -> Long.compare(num(b.get("ycoin")), num(a.get("ycoin"))));
        } else if (action.startsWith("home!getRecommend")) {
            list.sort((a, b) -> Boolean.compare("1".equals(b.get("isauth")), "1".equals(a.get("isauth"))));
        } else if (action.equals("home!getNear")) {
            list.sort((a, b) -> Double.compare(km(a), km(b)));
        }
        return list;
    }

    private JSONObject sendGift(Map<String, String> to, Map<String, String> gift, String showid) throws Exception {
        need();
        long amount = Math.max(1, num(arg("amount")));
        long total = num(gift.get("goldcoin")) * amount;
        long earn = num(gift.get("ycoin")) * amount;
        pay(to, total, earn, "2", 2005);
        row("gift", "from", me.get("userid"), "to", to.get("userid"), "giftid", gift.get("giftid"),
                "title", gift.get("title"), "goldcoin", gift.get("goldcoin"), "ycoin", String.valueOf(earn),
                "amount", String.valueOf(amount), "totalcoin", String.valueOf(total),
                "image", gift.containsKey("image") ? gift.get("image") : "", "showid", showid == null ? "" : showid);
        return balances(me).put("earnycoin", String.valueOf(earn));
    }

    /** Moves gold from the caller to nobody or to another user, who earns ycoin Y-coins. */
    private void pay(Map<String, String> to, long gold, long ycoin, String source, int failCode) {
        Map<String, String> u = need();
        if (num(u.get("goldcoin")) < gold) {
            throw new Fail(failCode, "金币余额不足");
        }
        if (gold > 0) {
            add(u, "goldcoin", -gold);
            ledger(u, "gold", "1", source, gold, to);
        }
        if (to != null && ycoin > 0) {
            credit(to, "y", ycoin, source, u);
        }
    }

    /** Credits gold or Y-coins; a balance that reaches LEVEL_COINS[i] raises goldlevel or ylevel to i. */
    private void credit(Map<String, String> u, String currency, long amount, String source, Map<String, String> from) {
        String coin = "y".equals(currency) ? "ycoin" : "goldcoin";
        String level = "y".equals(currency) ? "ylevel" : "goldlevel";
        add(u, coin, amount);
        ledger(u, currency, "0", source, amount, from);
        String[] levels = params.optString("LEVEL_COINS").split(",");
        for (int i = levels.length - 1; i > num(u.get(level)); i--) {
            if (num(u.get(coin)) >= num(levels[i])) {
                u.put(level, String.valueOf(i));
                break;
            }
        }
    }

    private void ledger(Map<String, String> u, String currency, String type, String source, long amount,
            Map<String, String> other) {
        row("ledger", "userid", u.get("userid"), "currency", currency, "type", type, "source", source,
                "goldcoin", "gold".equals(currency) ? String.valueOf(amount) : "0",
                "ycoin", "y".equals(currency) ? String.valueOf(amount) : "0",
                "earnusername", other == null ? "" : other.get("name"));
    }

    private Map<String, String> openCall(Map<String, String> to) {
        return first("video", "pair", pair(to), "open", "1");
    }

    /** The share of a call's price that a woman earns, by her "tag", as the app's GoldConfig.rates show it. */
    private static final double[] VIDEO_RATES = {0.5, 0.6, 0.6, 0.7, 0.7, 0.8, 0.8, 0.8, 0.9};

    /** One minute of a call: the man pays VIDEO_GOLD, the woman earns her share of it, unless he guards her. */
    private void bill(Map<String, String> call) {
        Map<String, String> man = users.get(call.get("man"));
        Map<String, String> woman = users.get(call.get("woman"));
        add(call, "minutes", 1);
        if (man != null && !guards(man, woman)) {
            long price = param("VIDEO_GOLD");
            if (num(man.get("goldcoin")) < price) {
                call.put("open", "0");
                throw new Fail(man == me ? 2003 : 2004, "金币余额不足");
            }
            add(man, "goldcoin", -price);
            ledger(man, "gold", "1", "1", price, woman);
            int tag = (int) num(woman.get("tag"));
            long earn = "0".equals(woman.get("sex")) ? (long) (price * VIDEO_RATES[tag >= 0 && tag < VIDEO_RATES.length ? tag : 0]) : 0;
            if (earn > 0) {
                credit(woman, "y", earn, "1", man);
            }
            add(call, "consumgold", price);
            add(call, "earnycoin", earn);
        }
    }

    private boolean guards(Map<String, String> a, Map<String, String> b) {
        return first("guard", "userid", b.get("userid"), "guarduserid", a.get("userid")) != null
                || first("guard", "userid", a.get("userid"), "guarduserid", b.get("userid")) != null;
    }

    private String pair(Map<String, String> to) {
        String a = me.get("userid");
        String b = to.get("userid");
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** "0" go do it, "1" claimable, "2" claimed; everyday is "" while not claimed today. */
    private String task(Map<String, String> u, String task) {
        String id = u.get("userid");
        String claimed = u.get("task_" + task);
        if (task.equals("everyday")) {
            return today().equals(claimed) ? "2" : "";
        }
        if (claimed != null) {
            return "2";
        }
        long minutes = 0;
        Set<String> men = new HashSet<>();
        for (Map<String, String> call : rows("video", "woman", id)) {
            minutes += num(call.get("minutes"));
            men.add(call.get("man"));
        }
        boolean done;
        switch (task) {
            case "bindphone": done = !u.getOrDefault("isPhone", "").isEmpty(); break;
            case "realpic": done = !u.getOrDefault("userpic", "").isEmpty(); break;
            case "privatepic": done = !rows("photo", "userid", id).isEmpty(); break;
            case "autophoto": done = "1".equals(u.get("isauth")); break;
            case "isstartvideo": done = "1".equals(u.get("videoflag")); break;
            case "videochat": done = minutes >= 10; break;
            case "fvideochat": done = men.size() >= 5; break;
            default: return num(u.get("firstgold")) > 0 ? "2" : "0"; // newGift, given by firstSendGold
        }
        return done ? "1" : "0";
    }

    private Reply claim(String task, String currency, String reward) {
        Map<String, String> u = need();
        String state = task(u, task);
        if (!"1".equals(state) && !"".equals(state)) {
            throw new Fail(1001, "2".equals(state) ? "奖励已经领取过了" : "任务还没有完成");
        }
        u.put("task_" + task, task.equals("everyday") ? today() : "1");
        credit(u, currency, param(reward), "3", null);
        return ok("");
    }

    private boolean looked(Map<String, String> photo) {
        return me != null && (photo.get("userid").equals(me.get("userid"))
                || marks.contains("look|" + me.get("userid") + "|" + photo.get("id")));
    }

    private Map<String, String> show() {
        Map<String, String> show = first("show", "id", arg("showid"));
        if (show == null) {
            throw new Fail(1001, "作品不存在");
        }
        return show;
    }

    private Map<String, String> catalogue(String name, String id) throws Exception {
        for (Map<String, String> item : items(seed.getJSONArray(name))) {
            if (item.get(name.equals("goldprods") ? "id" : "giftid").equals(id)) {
                return item;
            }
        }
        throw new Fail(1001, "商品不存在");
    }

    /** Per-gift totals of gift records. */
    private List<Map<String, String>> sums(List<Map<String, String>> gifts) {
        Map<String, Map<String, String>> byGift = new LinkedHashMap<>();
        for (Map<String, String> g : gifts) {
            Map<String, String> sum = byGift.get(g.get("giftid"));
            if (sum == null) {
                byGift.put(g.get("giftid"), new HashMap<>(g));
            } else {
                for (String k : new String[] {"amount", "totalcoin", "ycoin"}) {
                    add(sum, k, num(g.get(k)));
                }
            }
        }
        return new ArrayList<>(byGift.values());
    }

    // ---- JSON ----

    /** The gold of the gifts that one user sent to another, which wxExchange!immelook weighs. */
    private long wxGiftsSent(Map<String, String> from, Map<String, String> to) {
        long sent = 0;
        for (Map<String, String> g : rows("gift", "from", from.get("userid"), "to", to.get("userid"))) {
            sent += num(g.get("totalcoin"));
        }
        return sent;
    }

    private JSONObject userJson(Map<String, String> u, boolean full) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : USER_KEYS) {
            o.put(k, u.getOrDefault(k, ""));
        }
        if (u == me) {
            for (String k : SELF_KEYS) {
                o.put(k, u.getOrDefault(k, ""));
            }
        }
        String id = u.get("userid");
        boolean woman = "0".equals(u.get("sex"));
        long gifts = 0;
        for (Map<String, String> g : rows("gift", woman ? "to" : "from", id)) {
            gifts += num(g.get("amount"));
        }
        double km = km(u);
        // the user type the app reads: "1" member (a man, spends gold), "0" charm (a woman, earns Y-coins)
        o.put("type", woman ? "0" : "1");
        // wxinfo: a WeChat id is saved; wxrecord: wxExchange!immelook would show it to the caller
        boolean wxcode = !u.getOrDefault("wxcode", "").isEmpty();
        o.put("wxinfo", wxcode ? "1" : "0").put("wxrecord", wxcode && me != null && me != u
                && wxGiftsSent(me, u) >= param("WX_EXCHANGE_GOLD") ? "1" : "0");
        o.put("isfocus", me != null && first("follow", "from", me.get("userid"), "to", id) != null ? "1" : "0")
                .put("fensi_count", String.valueOf(rows("follow", "to", id).size()))
                .put("guardcount", String.valueOf(rows("guard", "guarduserid", id).size()))
                .put("photocount", String.valueOf(rows("photo", "userid", id).size()))
                .put("giftcount", String.valueOf(gifts))
                .put("showcnt", String.valueOf(rows("show", "userid", id).size()))
                .put("distance", km == Double.MAX_VALUE ? "" : String.format(Locale.US, "%.1fkm", km));
        JSONArray imgs = new JSONArray();
        for (String img : u.getOrDefault("imgs", "").split(",")) {
            if (!img.isEmpty()) {
                imgs.put(new JSONObject().put("img_url", img));
            }
        }
        o.put("imglist", imgs);
        if (full) {
            Map<String, String> guard = first("guard", "userid", id);
            if (guard != null) {
                o.put("guard", guardJson(guard, users.get(guard.get("guarduserid"))));
            }
            List<Map<String, String>> recent = newest(rows("gift", woman ? "to" : "from", id));
            o.put("girls", list(rows("guard", "guarduserid", id), g -> guardJson(g, users.get(g.get("userid")))))
                    .put("photos", list(newest(rows("photo", "userid", id)), this::photoJson))
                    .put("gifts", list(recent.subList(0, Math.min(20, recent.size())), g -> giftJson(g, woman ? "from" : "to")))
                    .put("showList", list(newest(rows("show", "userid", id)), this::showJson));
        }
        return o;
    }

    private JSONObject guardJson(Map<String, String> guard, Map<String, String> shown) throws Exception {
        return new JSONObject().put("userid", guard.get("userid")).put("guarduserid", guard.get("guarduserid"))
                .put("goldcoin", guard.get("goldcoin")).put("name", shown.get("name"))
                .put("userpic", shown.getOrDefault("userpic", ""));
    }

    private JSONObject balances(Map<String, String> u) throws Exception {
        return new JSONObject().put("goldcoin", u.get("goldcoin")).put("goldlevel", u.get("goldlevel"))
                .put("ycoin", u.get("ycoin")).put("ylevel", u.get("ylevel"));
    }

    private JSONObject photoJson(Map<String, String> photo) throws Exception {
        return new JSONObject().put("", photo.get("id")).put("id", photo.get("id")).put("pic", photo.get("pic"))
                .put("islook", looked(photo) ? "1" : "0");
    }

    private JSONObject showJson(Map<String, String> show) throws Exception {
        Map<String, String> owner = users.get(show.get("userid"));
        String viewer = me == null ? "" : me.get("userid");
        boolean open = !"1".equals(show.get("ctype")) || show.get("userid").equals(viewer)
                || marks.contains("show|" + viewer + "|" + show.get("id"));
        return new JSONObject(show).put("", show.get("id"))
                .put("iszan", marks.contains("zan|" + viewer + "|" + show.get("id")) ? "1" : "0")
                .put("show_look", open ? "1" : "0")
                .put("name", owner == null ? "" : owner.get("name"))
                .put("userpic", owner == null ? "" : owner.getOrDefault("userpic", ""));
    }

    /** A gift record; the user named is the one under otherKey ("from" or "to"), "" holds the image. */
    private JSONObject giftJson(Map<String, String> gift, String otherKey) throws Exception {
        Map<String, String> other = users.get(gift.get(otherKey));
        return new JSONObject().put("createtime", gift.get("createtime")).put("title", gift.get("title"))
                .put("name", other.get("name")).put("userpic", other.getOrDefault("userpic", ""))
                .put("userid", other.get("userid")).put("ycoin", gift.get("ycoin")).put("giftid", gift.get("giftid"))
                .put("amount", gift.get("amount")).put("goldcoin", gift.get("goldcoin"))
                .put("totalcoin", gift.get("totalcoin")).put("", image(gift.get("image")));
    }

    /** A catalogue entry: giftid, title, goldcoin, ycoin, and "" holding the image URL for gifts, the id for show gifts. */
    private JSONObject catalogueJson(Map<String, String> item) throws Exception {
        return new JSONObject(item).put("id", item.get("giftid"))
                .put("", item.containsKey("image") ? image(item.get("image")) : item.get("giftid"));
    }

    private static String image(String name) {
        return name == null || name.isEmpty() ? "" : HOST + "/files/" + name;
    }

    // ---- tables ----

    private Map<String, String> row(String table, String... kv) {
        Map<String, String> r = fields(kv);
        r.put("createtime", now());
        rows(table).add(r);
        return r;
    }

    /** The rows of a table (users are the table "user") whose fields equal the given pairs. */
    private List<Map<String, String>> rows(String table, String... kv) {
        List<Map<String, String>> all = table.equals("user") ? new ArrayList<>(users.values()) : tables.get(table);
        if (all == null) {
            tables.put(table, all = new ArrayList<>());
        }
        if (kv.length == 0) {
            return all;
        }
        List<Map<String, String>> found = new ArrayList<>();
        outer:
        for (Map<String, String> r : all) {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (!kv[i + 1].equals(r.get(kv[i]))) {
                    continue outer;
                }
            }
            found.add(r);
        }
        return found;
    }

    private Map<String, String> first(String table, String... kv) {
        List<Map<String, String>> found = rows(table, kv);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> List<T> newest(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** One page: pageno from 1, pagesize (20 when not sent). */
    private <T> List<T> page(List<T> list) {
        long size = arg("pagesize").isEmpty() ? 20 : num(arg("pagesize"));
        long from = Math.max(0, num(arg("pageno")) - 1) * size;
        return list.subList((int) Math.min(from, list.size()), (int) Math.min(from + size, list.size()));
    }

    private static <T> JSONArray list(List<T> items, Json<T> json) throws Exception {
        JSONArray array = new JSONArray();
        for (T item : items) {
            array.put(json.of(item));
        }
        return array;
    }

    private static List<Map<String, String>> items(JSONArray array) throws Exception {
        List<Map<String, String>> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Map<String, String> item = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                item.put(k, o.getString(k));
            }
            items.add(item);
        }
        return items;
    }

    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- values ----

    private String arg(String key) {
        String v = req.get(key);
        return v == null ? "" : v;
    }

    private Map<String, String> need() {
        if (me == null) {
            throw new Fail(1001, "请先登录");
        }
        return me;
    }

    private Map<String, String> other(String userid) {
        Map<String, String> u = users.get(userid);
        if (u == null) {
            throw new Fail(1001, "用户不存在");
        }
        return u;
    }

    private long param(String key) {
        return num(params.optString(key));
    }

    private static long num(String s) {
        return (long) dnum(s);
    }

    private static double dnum(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static void add(Map<String, String> m, String key, long delta) {
        m.put(key, String.valueOf(num(m.get(key)) + delta));
    }

    /** Kilometres from the caller, MAX_VALUE when either position is unknown. */
    private double km(Map<String, String> u) {
        if (me == null || u == me || !me.containsKey("latitude") || !u.containsKey("latitude")) {
            return Double.MAX_VALUE;
        }
        double la1 = Math.toRadians(dnum(me.get("latitude")));
        double la2 = Math.toRadians(dnum(u.get("latitude")));
        double dlo = Math.toRadians(dnum(u.get("longitude")) - dnum(me.get("longitude")));
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlo);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".0";
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static Reply ok(Object info) {
        return reply(1000, "", info);
    }

    private static Reply reply(int code, String msg, Object info) {
        Reply r = new Reply();
        r.code = code;
        r.msg = msg;
        r.info = info;
        return r;
    }
}
