/*
 * A plain holder handed to DownQueue. Its public fields are set by the constructor and read
 * directly, and nothing checks for null values or a zero fileSize.
 */
package com.beldedor.ads.tool.down;

/**
 * One file for DownQueue: where it comes from, where it goes, its length in bytes (the download
 * is split by this length, not by what the server says) and who hears the result.
 */
public class DownloadInfo {
    public String url;
    public String savePath;
    public long fileSize;
    public DownQueue.DownCallback callback;

    public DownloadInfo(String url, String savePath, long fileSize, DownQueue.DownCallback callback) {
        this.url = url;
        this.savePath = savePath;
        this.fileSize = fileSize;
        this.callback = callback;
    }
}
