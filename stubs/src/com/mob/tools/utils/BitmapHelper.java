// Stand-in for MobTools (com.mob.tools), not the real library.
package com.mob.tools.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MobTools' BitmapHelper, not the real MobTools. Only getMime, as the Messenger
 * plug-in calls it.
 */
public class BitmapHelper {

    /**
     * The image type of the file, read from its first bytes: "jpg", "png", "gif", "bmp" or "webp";
     * null for any other content. An unreadable file throws.
     */
    public static String getMime(String path) throws IOException {
        byte[] head = new byte[12];
        int n = 0;
        InputStream in = new FileInputStream(path);
        try {
            int c;
            while (n < head.length && (c = in.read(head, n, head.length - n)) != -1) {
                n += c;
            }
        } finally {
            in.close();
        }
        if (n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8
                && (head[2] & 0xff) == 0xFF) {
            return "jpg";
        }
        if (n >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N'
                && head[3] == 'G' && head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A
                && head[7] == 0x0A) {
            return "png";
        }
        if (n >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8'
                && (head[4] == '7' || head[4] == '9') && head[5] == 'a') {
            return "gif";
        }
        if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        }
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return "webp";
        }
        return null;
    }
}
