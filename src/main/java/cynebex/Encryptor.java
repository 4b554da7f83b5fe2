/*
 * Encodes the fields of the licence request: encrypt turns a value into Base64 text of its AES
 * cipher bytes under the protocol's shared key, and encode makes that text safe inside an
 * application/x-www-form-urlencoded body.
 */
package cynebex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    private static final byte[] KEY = "PBRViewer-angle!".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
