/*
 * Decides whether a placement may show an ad by combining three checks: a minimum time since SDK
 * init, a number of skipped attempts between shows, and a per-day cap. The daily count is kept in
 * PrefsStore under a key that changes each UTC day. canShow reads the stored count, and recordShow
 * resets the skip counter and writes the count plus one. getPlatform and getPlatformName choose a
 * network for the next show of the day, using its 1-based number.
 */
package com.beldedor.ads.manager.display;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.PrefsStore;

import java.util.HashMap;
import java.util.Map;

public class TriggerParam {

    private String key;
    private long showTime;
    private int intervalTime;
    private int dailyShowTimes;
    private int tryCount;
    private int showCount;
    private Map<String, String> platforms = new HashMap<>();
    private Map<String, String> platformNames = new HashMap<>();

    private String getDailyKey() {
        // Whole days since the epoch in UTC: 172800000 ms gives day 2 and key "<key>_shown_2", so
        // the count restarts at each UTC midnight.
        long day = System.currentTimeMillis() / (86400 * 1000);
        return key + "_shown_" + day;
    }

    public TriggerParam(String key) {
        this.key = key;
    }

    public long getShowTime()
    {
        return this.showTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public void addPlatform(String key, String platform) {
        this.platforms.put(key, platform);
    }

    public void setDailyShowTimes(int dailyShowTimes) {
        this.dailyShowTimes = dailyShowTimes;
    }

    public void addPlatformName(String key, String name) {
        this.platformNames.put(key, name);
    }

    public boolean canShow() {
        // 先判断是否达到展示时间
        if (System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp() < this.getShowTime()) {
            AdLog.logInfoIfDebug("TriggerParam showTime < " + this.showTime + "，没有达到延迟展示时间，return false");
            return false;
        }

        // With intervalTime 2, the first two calls fail and raise tryCount to 1 and then 2, and
        // the third passes. Only recordShow resets tryCount, so without a show every later call
        // also passes this check.
        if (intervalTime > 0) {
            AdLog.logInfoIfDebug("TriggerParam mTryCount is " + (this.tryCount+1) +" mIntervalTime is " + intervalTime);
            // 判断是否达到间隔
            if (this.tryCount < intervalTime) {
                AdLog.logInfoIfDebug("TriggerParam 没有达到间隔次数，return false");
                this.tryCount++;
                return false;
            }
        }

        // 判断是否达到最大显示次数
        if (this.dailyShowTimes > 0) {
            // Reloaded from storage on each call so that the cap counts shows from other instances
            // and earlier runs on the same day.
            this.showCount = PrefsStore.getInt(BeldedorAdsSdk.getContext(), getDailyKey());
            AdLog.logInfoIfDebug("TriggerParam mShowCount is " + (this.showCount + 1) +" mDailyShowTimes is " + dailyShowTimes);
            if (this.dailyShowTimes != 0 && this.showCount >= dailyShowTimes) {
                AdLog.logInfoIfDebug("TriggerParam 超过每日最大显示次数，return false");
                return false;
            }
        }

        return true;
    }

    // 显示后调用
    public void recordShow() {
        // Increments the cached count and persists it. With stored count 2, dailyShowTimes 3 and a
        // prior canShow refresh, this writes 3 and the next canShow returns false.
        this.tryCount = 0;
        // 记录本次的显示次数
        this.showCount ++;
        PrefsStore.putInt(BeldedorAdsSdk.getContext(), getDailyKey(), this.showCount);
    }

    public String getPlatform() {
        this.showCount = PrefsStore.getInt(BeldedorAdsSdk.getContext(), getDailyKey());
        AdLog.logInfoIfDebug("TriggerParam mShowCount is " + (showCount + 1));
        // Platforms are keyed by the decimal string of the next show number: with one show
        // recorded today, this looks up "2" and returns null if no entry has that key.
        String platform = this.platforms.get(""+(this.showCount+1));
        AdLog.logInfoIfDebug("TriggerParam platform is " + platform);
        return platform;
    }

    public String getPlatformName() {
        this.showCount = PrefsStore.getInt(BeldedorAdsSdk.getContext(), getDailyKey());
        AdLog.logInfoIfDebug("TriggerParam mShowCount is " + (showCount + 1));
        String name = this.platformNames.get(""+(this.showCount+1));
        AdLog.logInfoIfDebug("TriggerParam platform is " + name);
        return name;
    }
}
