package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Part of the backend stand-in: the reply envelope {"code","msg","info"} and its encryption as the
 * app's codec.AesDecryptor reads it (Base64 of AES/CBC/PKCS5Padding ciphertext).
 */
final class Envelope {

    private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "YOUR_AES_IV_16BY".getBytes(StandardCharsets.US_ASCII);

    private Envelope() {
    }

    /** info is sent as a string: an object or array as its JSON text, null as "". */
    static String json(int code, String msg, Object info) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("msg", msg == null ? "" : msg);
            o.put("info", info == null ? "" : info.toString());
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getMimeEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
