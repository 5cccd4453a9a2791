// Stand-in for the app's server (http://server.example, config/ApiUrls), which cannot be had here:
// an in-memory HTTP server on 127.0.0.1 that the app's requests reach through the JVM's
// http.proxyHost/http.proxyPort; https.proxyHost names the stand-in for WeChat's sign-in server
// (WeChatServer). Tests and the start command call start() in-process.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each endpoint answers the envelope {"code","msg","info"} encrypted as codec.AesDecryptor reads
 * it; the caller is the user whose session cookie (YLSESSION, set at login) the request carries.
 * Uploads are kept in memory and served at http://server.example/files/.
 */
public class BackendServer {

    public static final String COOKIE = "YLSESSION";

    private static HttpServer server;
    private static WeChatServer wechat;
    private static Store store;

    /** Starts the server once (later calls give the same port) and points the JVM's HTTP proxy at it. */
    public static synchronized int start() {
        if (server == null) {
            try {
                store();
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", BackendServer::handle);
                server.start();
                if (wechat == null) {
                    wechat = new WeChatServer();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // HTTPS goes to WeChat's stand-in, which refuses the tunnels to any other host
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(wechat.port()));
        return port;
    }

    /** Stops the server (not WeChat's); requests to it then fail. The data stays until reset(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- test hooks ----

    /** The last SMS code sent to a phone (login or binding), or null. */
    public static String smsCode(String phone) {
        return store().smsCode(phone);
    }

    /** The parameters of each request received for a path such as "/user!login.htm", in order. */
    public static List<Map<String, String>> requests(String path) {
        return store().requests(path);
    }

    /** Marks an order (the number createOrder gave) paid, crediting its gold to the buyer. */
    public static void markPaid(String orderNo) {
        store().markPaid(orderNo);
    }

    /** Adds a user with the given user JSON fields (e.g. name, sex, goldcoin, username=phone); gives its userid. */
    public static String addUser(Map<String, String> fields) {
        return store().addUser(fields);
    }

    /** Sets fields of a user, e.g. sex, goldcoin, ycoin, isauth, videoflag, wxcode, inviter. */
    public static void setUser(String userid, Map<String, String> fields) {
        store().setUser(userid, fields);
    }

    /** A copy of a user's fields, or null. */
    public static Map<String, String> user(String userid) {
        return store().user(userid);
    }

    /** Adds a show of a user with the given fields (title, type, ctype, showpic, showvdo); gives its id. */
    public static String addShow(String userid, Map<String, String> fields) {
        return store().addShow(userid, fields);
    }

    /** Sets fields of the version that util!getVersion answers (version, remark, download, level). */
    public static void setVersion(Map<String, String> fields) throws Exception {
        store().setVersion(fields);
    }

    /** Keeps a file as if uploaded; gives its URL under http://server.example/files/. */
    public static String addFile(byte[] data, String fileName) {
        return store().saveFile(data, fileName);
    }

    /** Plays WeChat's app: the code it gives when the user with this WeChat openid allows the sign-in. */
    public static String wechatCode(String openid) {
        return wechat.code(openid);
    }

    /** Drops all data and reads the seed again. */
    public static void reset() {
        store().reset();
    }

    // ---- HTTP ----

    private static synchronized Store store() {
        if (store == null) {
            store = new Store();
        }
        return store;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data = store().file(path.substring("/files/".length()));
                send(exchange, data == null ? 404 : 200, type(path), data == null ? new byte[0] : data, null);
                return;
            }
            Map<String, String> args = new LinkedHashMap<>();
            form(exchange.getRequestURI().getRawQuery(), args);
            byte[] body = read(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Multipart multipart = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                multipart = new Multipart(body, contentType);
                args.putAll(multipart.fields);
            } else {
                form(new String(body, StandardCharsets.UTF_8), args);
            }
            String text;
            String session = null;
            if (path.equals("/upload!getImgsUrl.htm") || path.equals("/upload!getFilesUrl.htm")) {
                String part = multipart == null ? null
                        : multipart.files.containsKey("file") ? "file" : multipart.files.keySet().stream().findFirst().orElse(null);
                if (part == null) {
                    send(exchange, 400, "text/plain; charset=utf-8", new byte[0], null);
                    return;
                }
                String url = store().saveFile(multipart.files.get(part), multipart.fileNames.get(part));
                args.put(part, url);
                store().handle(path, args, cookie(exchange)); // only logs the request
                text = path.equals("/upload!getImgsUrl.htm")
                        ? Envelope.encrypt(Envelope.json(1000, "", url))
                        : new JSONObject().put("code", 1000).put("msg", "").put("info", url).put("web_url", url).toString();
            } else {
                Store.Reply reply = store().handle(path, args, cookie(exchange));
                if (reply == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", new byte[0], null);
                    return;
                }
                text = Envelope.encrypt(Envelope.json(reply.code, reply.msg, reply.info));
                session = reply.session;
            }
            send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), session);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", new byte[0], null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data, String session)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (session != null) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split("[;,]")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) {
                        return kv[1].replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    static void form(String text, Map<String, String> args) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            args.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }
}
