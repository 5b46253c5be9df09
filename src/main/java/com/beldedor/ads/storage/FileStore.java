/*
 * Maps ad URLs to files under the app's files directory and computes the md5 hashes used for file
 * names and for checking downloads. Directories are made on demand. Every path needs the SDK
 * context, so nothing here works before init.
 */
package com.beldedor.ads.storage;

import com.beldedor.ads.BeldedorAdsSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Where the inner ads' files live, all in the app's own files directory:
 * <ul>
 * <li>ad_cache/: posters, each named by the md5 of its URL (getCacheFile)</li>
 * <li>ad_package/: the inner_ads_resource package zip, named by the md5 of its URL plus ".zip"</li>
 * <li>ad_res/: the package unpacked, each file named by its own name without folders, so an
 * icon is found by the last segment of its URL (getResFile)</li>
 * </ul>
 * A file being downloaded is kept beside its final name with ".tmp" added, and only moved to
 * that name once its md5 matched.
 */
public class FileStore {

    private static final String CACHE_DIR = "ad_cache";
    private static final String PACKAGE_DIR = "ad_package";
    private static final String RES_DIR = "ad_res";

    /**
     * The cached poster of this URL. The file may not exist.
     */
    public static File getCacheFile(String url) {
        return new File(getDir(CACHE_DIR), md5Hex(url));
    }

    /**
     * The file of the resource package with this URL's last segment as its name, e.g.
     * "http://host/icons/a.png?v=2" gives ad_res/a.png. The file may not exist.
     */
    public static File getResFile(String url) {
        return new File(getResDir(), lastSegment(url));
    }

    static File getPackageFile(String url) {
        return new File(getDir(PACKAGE_DIR), md5Hex(url) + ".zip");
    }

    static File getResDir() {
        return getDir(RES_DIR);
    }

    private static File getDir(String name) {
        // Reads the context from BeldedorAdsSdk, so a call before init throws a
        // NullPointerException.
        File dir = new File(BeldedorAdsSdk.getContext().getFilesDir(), name);
        // Checked on every call, so a folder removed while the app runs is made again.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The part after the last '/' or '\', without any query or fragment; "" for null.
     */
    static String lastSegment(String path) {
        if (path == null) {
            return "";
        }
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // The query is cut first, so a '#' inside a query is already gone at this point.
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // With no separator, the index is -1 and the whole path is kept; a path ending in a
        // separator gives "", which unpack skips.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null URL hashes the text "null", since String.valueOf turns null into that word.
            return toHex(digest.digest(String.valueOf(text).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lowercase hex md5 of the file's content, or null when it cannot be read.
     */
    static String md5Hex(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Read in 8 KB chunks, so large files are hashed without loading them whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // Any read or digest failure, including a missing file, gives null, which md5Matches
            // never treats as equal.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, high half first. Masking with 0xf drops the
            // sign extension, so byte -1 gives "ff" and 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
