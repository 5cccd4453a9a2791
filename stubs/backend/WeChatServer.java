// Stand-in for WeChat's sign-in server (https://api.weixin.qq.com/sns/oauth2/access_token), which
// cannot be had here: the HTTPS proxy that BackendServer.start() names. It tunnels only to that
// host and serves TLS there itself, with a certificate made at start for that host, which only
// this JVM trusts; it refuses every other tunnel, so no request leaves the machine.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/** Turns the codes that WeChat's app gave (code(openid)) into that account's openid and a token. */
class WeChatServer {

    static final String HOST = "api.weixin.qq.com";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> openids = new ConcurrentHashMap<>();
    private final SSLContext tls;
    private final ServerSocket socket;

    WeChatServer() throws Exception {
        tls = tls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "wechat-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    /** A new code, as WeChat's app gives the app when the user with this openid allows the sign-in. */
    String code(String openid) {
        String code = Long.toHexString(random.nextLong());
        openids.put(code, openid);
        return code;
    }

    /** A key pair and a certificate for HOST made by the JDK's keytool; the JVM's HTTPS trusts just that. */
    private static SSLContext tls() throws Exception {
        File file = File.createTempFile("wechat-stand-in", ".p12");
        file.delete();
        file.deleteOnExit();
        String password = Long.toHexString(new SecureRandom().nextLong());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password).redirectErrorStream(true).start();
        String output = new String(BackendServer.read(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, keys.getCertificate(HOST));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread serve = new Thread(() -> serve(client), "wechat-stand-in-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            String[] connect = head(plain.getInputStream()).get(0).split(" ");
            OutputStream out = plain.getOutputStream();
            if (!connect[0].equals("CONNECT") || !connect[1].equals(HOST + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, HOST, 443, true)) {
                secure.setUseClientMode(false);
                InputStream in = secure.getInputStream();
                List<String> head = head(in);
                int length = 0;
                for (String line : head) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                new DataInputStream(in).readFully(body);
                Map<String, String> args = new LinkedHashMap<>();
                String target = head.get(0).split(" ")[1];
                BackendServer.form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, args);
                BackendServer.form(new String(body, StandardCharsets.UTF_8), args);
                byte[] reply = token(target.split("\\?")[0], args).getBytes(StandardCharsets.UTF_8);
                OutputStream secureOut = secure.getOutputStream();
                secureOut.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                        + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                secureOut.write(reply);
                secureOut.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** WeChat's answer: a token and the openid for a code it gave, its error JSON for any other code. */
    private String token(String path, Map<String, String> args) throws Exception {
        String code = args.containsKey("code") ? args.get("code") : "";
        // Codes here are never removed or timed out, so one code can be redeemed again and again,
        // unlike WeChat, whose codes work only once and expire after a few minutes.
        String openid = openids.get(code);
        // Only the code and the path are checked; appid, secret and grant_type are ignored, unlike
        // WeChat, which rejects a wrong appid or secret with its own error codes.
        if (!path.equals("/sns/oauth2/access_token") || openid == null) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code").toString();
        }
        // This reply has no refresh_token, which WeChat's includes, and its token is built from
        // the code rather than issued at random; unionid is always present here, while WeChat
        // gives it only when the app is bound to an open platform account.
        return new JSONObject().put("access_token", "wxtoken-" + code).put("expires_in", 7200)
                .put("openid", openid).put("scope", "snsapi_userinfo").put("unionid", "union-" + openid).toString();
    }

    /** The request line and headers, read byte by byte so that nothing after the blank line is taken. */
    private static List<String> head(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') {
                String text = line.toString("ISO-8859-1").trim();
                if (text.isEmpty()) {
                    break;
                }
                lines.add(text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        if (lines.isEmpty()) {
            throw new IOException("no request");
        }
        return lines;
    }
}
