/*
 * Decrypts text with AES in CBC mode with PKCS#5 padding, using one lazily created shared instance
 * whose key and IV are set in the private constructor. The ciphertext string is first turned into
 * bytes by the chunk decoder, then decrypted, and the plaintext is read as UTF-8.
 */
package com.zallalin.yuliao.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static AesDecryptor instance = null;

    private String key;
    private String iv;

    private AesDecryptor() {
        key = "YOUR_AES_KEY_16B";
        iv = "YOUR_AES_IV_16BY";
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AesDecryptor getInstance() {
        if(null == instance) {
            instance = new AesDecryptor();
        }
        return instance;
    }

    public String decrypt(String cryptedText){
        String result = null;
        try {
            // AES accepts only 16-, 24- or 32-byte keys, so the key must encode to one of those
            // lengths in ASCII, and the IV to 16 bytes; the IV, unlike the key, uses the platform
            // default charset.
            byte[] raw = key.getBytes("ASCII");
            // 获得AES密钥用于解密
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            // 创建名称为AES/CBC/PKCS5Padding的密码对象，使用PKCS#5填充方式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 指定IV, 初始化Cipher解密模式
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
            // 采用密码，算法参数初始化密码对象
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivspec);
            DefaultChunkCodec defaultChunkCodec = new DefaultChunkCodec();
            // 先解码密文字符串, 再解密
            byte[] clear = cipher.doFinal(defaultChunkCodec.decodeString(cryptedText));
            result = new String(clear, "utf-8");
        } catch (Exception e) {
        }
        // Any exception, from a bad key length to a padding error, is caught above, so a failed
        // decryption returns null rather than throwing.
        return result;
    }
}
