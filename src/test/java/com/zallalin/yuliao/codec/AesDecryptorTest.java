/*
 * Checks that AesDecryptor reads replies encrypted here the way the server does, and that bad
 * input makes decrypt return null instead of throwing. serverReply builds each reply with the
 * JDK's own Cipher and MIME Base64 encoder, so the expected ciphertext does not come from code in
 * the app.
 */
package com.zallalin.yuliao.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AesDecryptorTest {

    /** Encrypts the way the server does: AES/CBC/PKCS5 with AesDecryptor's key and IV, then MIME Base64. */
    private static String serverReply(String json) throws Exception {
        // PKCS5 padding adds 1 to 16 bytes, so plaintext of any length encrypts to whole 16-byte
        // blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec("YOUR_AES_IV_16BY".getBytes(StandardCharsets.US_ASCII)));
        // The MIME encoder breaks lines with CRLF every 76 characters, so decrypt has to ignore
        // line breaks.
        return Base64.getMimeEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decryptsServerReplyWithLineBreaks() throws Exception {
        String json = "{\"code\":1000,\"msg\":\"成功\",\"info\":{\"userid\":\"42\",\"nickname\":\"小明\","
                + "\"signature\":\"a signature long enough to need more than one line of Base64\"}}";
        for (int cut = 0; cut < 3; cut++) {
            // 3 lengths, so that the last block has no, one and two '=' of padding
            String text = json + "   ".substring(cut);
            String reply = serverReply(text);
            // Guards that the reply is long enough to be wrapped, so line breaks really reach
            // decrypt.
            assertTrue(reply.contains("\r\n"));
            assertEquals(text, AesDecryptor.getInstance().decrypt(reply));
        }
    }

    @Test
    public void malformedReplyGivesNull() throws Exception {
        String reply = serverReply("{\"code\":1000}");
        AesDecryptor decryptor = AesDecryptor.getInstance();
        // Bad inputs: characters outside Base64, a reply cut short, a reply with an illegal
        // character, and valid Base64 of only three bytes, which is not a whole AES block.
        assertNull(decryptor.decrypt("not base64 at all!"));
        assertNull(decryptor.decrypt(reply.substring(0, reply.length() - 5)));
        assertNull(decryptor.decrypt(reply.substring(0, 2) + "*" + reply.substring(3)));
        assertNull(decryptor.decrypt("QUJD"));
    }
}
