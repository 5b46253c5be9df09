/*
 * Holds an exit list of inner ads. It draws up to count ads from the configured inner ads by
 * weight, keeps those whose cached icon decodes, and starts InnerListExitAdActivity to show them.
 * Each instance registers itself in a static map under a random key. The activity receives only
 * that key and uses getInstance to reach the same object, reading its listener, list and bitmaps
 * directly. show launches the activity and then reloads at once.
 */
package com.beldedor.ads.adapter.exit.inner.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.storage.FileStore;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.TrackingReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class InnerListAd {

    /**
     * Held weakly so this object does not keep the context alive.
     */
    private WeakReference<Context> contextRef;
    private String instanceKey;
    private InnerAdListener listener;
    /**
     * Weak values let instances be collected even while they are still listed under their key.
     */
    private static HashMap<String, WeakReference<InnerListAd>> instances = new HashMap<String, WeakReference<InnerListAd>>();
    private boolean showMore;
    private String affJson;
    private String placement;
    private int count;
    private boolean loaded;
    //广告列表
    private ArrayList<InnerAdItem> adList = new ArrayList<InnerAdItem>();
    //下载到本地的图片bitmaps
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    //候选广告列表
    private ArrayList<InnerAdItem> candidates = new ArrayList<InnerAdItem>();

    public InnerListAd(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        // A random key, passed to the activity as the name extra.
        instanceKey = UUID.randomUUID().toString();
        if (instances == null) {
            instances = new HashMap<String, WeakReference<InnerListAd>>();
        }
        instances.put(instanceKey, new WeakReference<InnerListAd>(this));
    }

    public static InnerListAd getInstance(String name) {
        InnerListAd innerAd = null;
        try {
            // An unknown key makes get return null and the chained call throw. This is caught and
            // reported and null is returned, as it also is when the weak reference has been
            // cleared.
            innerAd = instances.get(name).get();
        } catch (Throwable e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAd getInstance: " + e.getMessage());
        }
        return innerAd;
    }

    /**
     * Weighted pick. It draws a value below the weight total and returns the first candidate whose
     * running total exceeds that value.
     */
    private InnerAdItem pickRandomAd() {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        InnerAdItem randomAdInfo = null;
        try {
            int sum = 0;
            for (InnerAdItem adInfo : candidates) {
                sum += adInfo.weight;
            }
            // Example: weights 3 and 1 give sum 4 and a draw from 0 to 3. Draws 0, 1 and 2 fall
            // below the first total of 3 and pick the first ad, and draw 3 picks the second.
            int randomVal = sum > 0 ? new Random().nextInt(sum) : 0;
            int total = 0;
            for (InnerAdItem adInfo : candidates) {
                total += adInfo.weight;
                if (randomVal < total) {
                    randomAdInfo = adInfo;
                    break;
                }
            }
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAd getRandomAdInfo: " + e.getMessage());
        }
        // Falls back to the first candidate if no running total exceeded the draw (only possible
        // with a weight total of zero or less) or an error occurred.
        if (randomAdInfo == null) {
            randomAdInfo = candidates.get(0);
        }
        return randomAdInfo;
    }

    /**
     * isLoaded stays false until a non-empty list is ready. If an error is thrown, it is reported
     * and onError fires.
     */
    public void loadAds() {
        // Cleared first so that isLoaded is false while rebuilding and after a failed load. The
        // whole load runs synchronously, so onLoaded or onError has fired before this method
        // returns.
        loaded = false;
        try {
            candidates.clear();
            candidates.addAll(AdConfig.getInstance().getInnerAds());
            adList.clear();
            AdLog.logInfoIfDebug("退出列表广告，配置的列表数量：" + count);
            // Picks without replacement, since each chosen ad is removed from candidates. So count
            // 5 with 3 configured ads yields 3, because once candidates run out pickRandomAd
            // returns null and nothing is added.
            for (int i = 0; i < count; i++) {
                final InnerAdItem adInfo = pickRandomAd();
                AdLog.logInfoIfDebug("退出列表广告，随机到的广告信息：" + adInfo + "，加入list");
                if (adInfo != null) {
                    candidates.remove(adInfo);
                    adList.add(adInfo);
                }
            }
            if (adList != null && !adList.isEmpty()) {
                // decode the cached icons; ads without one are dropped from the list
                Bitmap bitmap;
                Iterator<InnerAdItem> iterator = adList.iterator();
                while (iterator.hasNext()) {
                    final InnerAdItem adInfo = iterator.next();
                    AdLog.logInfoIfDebug("InnerListExitAd adId: " + adInfo.adId + " iconUrl: " + adInfo.iconUrl);
                    // Icons are read only from the local file store, with no download here. A
                    // missing or undecodable file yields null.
                    bitmap = BitmapFactory.decodeFile(FileStore.getResFile(adInfo.iconUrl).getAbsolutePath());
                    if (bitmap != null) {
                        bitmaps.put(adInfo.adId, bitmap);
                    } else {
                        iterator.remove();
                    }
                }
            }
            // A count of zero, no configured ads, or no decodable icons all end in onError(0).
            if (adList != null && !adList.isEmpty()) {
                loaded = true;
                if (listener != null) {
                    listener.onLoaded();
                }
            } else {
                if (listener != null) {
                    listener.onError(0);
                }
            }
        } catch (Throwable e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAd load: " + e.getMessage());
            if (listener != null) {
                listener.onError(0);
            }
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setListener(InnerAdListener listener) {
        this.listener = listener;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        try {
            // NEW_TASK is needed when the stored context is not an activity, as with the SDK
            // context that ListExitAdapter passes.
            Intent intent = new Intent(contextRef.get(), InnerListExitAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("name", instanceKey);
            intent.putExtra("showMore", showMore);
            intent.putExtra("affJson", affJson);
            intent.putExtra("placement", placement);
            contextRef.get().startActivity(intent);
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAd show: " + e.getMessage());
        }
        // The activity reads these same adList and bitmaps objects, so this reload clears and
        // refills the data it receives. The reload also runs if the launch failed.
        loadAds();
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public InnerAdListener getListener() {
        return listener;
    }

    public ArrayList<InnerAdItem> getAdList() {
        return adList;
    }

    public Map<String, Bitmap> getBitmaps() {
        return bitmaps;
    }
}
