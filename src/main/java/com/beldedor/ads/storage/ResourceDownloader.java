/*
 * Compares each file the config lists with what is on disk and queues downloads for the missing or
 * changed ones. refreshResources walks the config on the worker thread and calls add for each URL.
 * add skips files whose md5 already matches and hands the rest to a DownQueue with a callback. On
 * success, the callback checks the md5 of the temporary file, unpacks the resource package into
 * the resource folder, then renames the file to its final name.
 */
package com.beldedor.ads.storage;

import android.text.TextUtils;

import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;
import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the inner ads' files in FileStore in step with the parsed config: the inner_ads_resource
 * package (unpacked into the resource folder) and the two posters of each ad in inner_ads_list.
 */
public class ResourceDownloader {

    private static ResourceDownloader instance;

    /**
     * One queue for all resources; refreshResources fills it and then starts it.
     */
    private DownQueue queue = new DownQueue();

    /**
     * Created lazily; the second null check inside the lock stops two threads from both creating
     * an instance.
     */
    public static ResourceDownloader getInstance() {
        if (instance == null) {
            synchronized (ResourceDownloader.class) {
                if (instance == null) {
                    instance = new ResourceDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the worker thread. Queues the package, then each ad's landscape and portrait poster,
     * when its file is missing or its md5 differs from the config's, and starts the queue. A
     * download stopped earlier resumes from its saved pieces.
     */
    public void refreshResources() {
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    AdConfig config = AdConfig.getInstance();
                    String packageUrl = config.getResourceUrl();
                    if (!TextUtils.isEmpty(packageUrl)) {
                        add(packageUrl, config.getResourceSize(), config.getResourceMd5(),
                                FileStore.getPackageFile(packageUrl), true);
                    }
                    ArrayList<InnerAdItem> items = config.getInnerAds();
                    if (items != null) {
                        for (InnerAdItem item : items) {
                            if (!TextUtils.isEmpty(item.imgUrlH)) {
                                add(item.imgUrlH, item.imgHSize, item.imgHMd5, FileStore.getCacheFile(item.imgUrlH), false);
                            }
                            if (!TextUtils.isEmpty(item.imgUrlV)) {
                                add(item.imgUrlV, item.imgVSize, item.imgVMd5, FileStore.getCacheFile(item.imgUrlV), false);
                            }
                        }
                    }
                    // Started once, after every add, even when nothing was queued.
                    queue.start();
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("ResourceDownloader refreshResources: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The download goes to target + ".tmp" and becomes target only when its md5 matches (an empty
     * md5 in the config is not checked). A size of 0 is skipped: the downloader splits the file by
     * the size it is given.
     */
    private void add(String url, long size, final String md5, final File target, final boolean unpack) {
        // The existing file is checked before the size, so a verified file is kept even when the
        // config now gives no size.
        if (target.exists()) {
            if (md5Matches(target, md5)) {
                return;
            }
            AdLog.logInfoIfDebug("ResourceDownloader md5 differs, removed: " + target);
            // Removed now, so the interstitial treats that ad as not cached until the new copy
            // lands.
            target.delete();
        }
        if (size <= 0) {
            AdLog.logInfoIfDebug("ResourceDownloader no size, skipped: " + url);
            return;
        }
        AdLog.logInfoIfDebug("ResourceDownloader queue: " + url);
        // target, md5 and unpack are final so the callback can read them after this method has
        // returned.
        queue.add(new DownloadInfo(url, target.getPath() + ".tmp", size, new DownQueue.DownCallback() {
            @Override
            public void onReceive(long completed, long total, long bytesPerSec) {
            }

            @Override
            public void onDownSuccess(DownloadInfo info) {
                File file = new File(info.savePath);
                if (!md5Matches(file, md5)) {
                    AdLog.logInfoIfDebug("ResourceDownloader md5 mismatch, dropped: " + info.url);
                    file.delete();
                    return;
                }
                // The package zip is unpacked from the temporary file first. Only a zip that was
                // read in full is renamed into place, so the next refresh's md5 check can skip it.
                if (unpack && !unpack(file, FileStore.getResDir())) {
                    file.delete();
                    return;
                }
                // File.renameTo may fail when the destination exists, so any old file is removed
                // first; a failed rename leaves the .tmp file behind.
                target.delete();
                if (file.renameTo(target)) {
                    AdLog.logInfoIfDebug("ResourceDownloader done: " + info.url + " -> " + target);
                }
            }

            @Override
            public void onDownFail(Exception e, int errorCode, DownloadInfo info) {
                // Only logged. The final file is still missing, so the next refreshResources call
                // queues it again.
                AdLog.logInfoIfDebug("ResourceDownloader failed: " + info.url + " code: " + errorCode
                        + " " + (e != null ? e.getMessage() : ""));
            }
        }));
    }

    private static boolean md5Matches(File file, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return file.exists();
        }
        // The expected value is trimmed and compared ignoring case, so an uppercase md5 in the
        // config matches the lowercase hex; an unreadable file gives null and never matches.
        return md5.trim().equalsIgnoreCase(FileStore.md5Hex(file));
    }

    /**
     * Writes every file of the zip into dir under its own name, without its folders.
     */
    private static boolean unpack(File zip, File dir) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Only the last path segment is used, so every entry lands directly in dir. Two
                // entries with the same name in different folders overwrite each other, and the
                // later one wins.
                String name = FileStore.lastSegment(entry.getName());
                // Folder entries and names ending in a separator have no file to write.
                if (entry.isDirectory() || name.length() == 0) {
                    continue;
                }
                OutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    int n;
                    // in.read stops at the end of the current entry, so each file gets only its
                    // own bytes.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("ResourceDownloader unpack: " + e.getMessage());
            // Files written before the failure stay in dir; the caller then deletes the zip.
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Close errors are ignored, so they cannot hide the result or exception of unpack.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
