// Stand-in for the avid codec of the SDK's server protocol, not the real codec.
package com.sm.avid.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the codec of the SDK's server protocol and cached config, not the real codec.
 * <p>
 * Encoding: the text's UTF-8 bytes, XORed byte by byte with the key's UTF-8 bytes (repeated) when
 * the key is non-null and non-empty, then standard Base64 (java.util.Base64, with padding, no line
 * breaks). Decoding undoes it; surrounding whitespace is ignored. Text that is not Base64 decodes
 * to "" so that callers' new JSONObject(...) fails with a JSONException.
 */
public class AvidDecode {

    public static String encodeTextForString(String text, String key) {
        byte[] bytes = xor(text.getBytes(StandardCharsets.UTF_8), key);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decodeTextForString(String text, String key) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return "";
        }
        return new String(xor(bytes, key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes, String key) {
        if (key == null || key.isEmpty()) {
            return bytes;
        }
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ k[i % k.length]);
        }
        return out;
    }
}
