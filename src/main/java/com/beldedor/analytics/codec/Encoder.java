package com.beldedor.analytics.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes an event value for the analytics server: the UTF-8 bytes in Base64, on one line.
 */
public class Encoder {

    /**
     * A null text gives "".
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
