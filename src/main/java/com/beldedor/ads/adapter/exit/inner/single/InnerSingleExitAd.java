/*
 * Picks one in-house ad from the configured list by weight, decodes its cached horizontal and
 * vertical images, and starts a full-screen activity to show it. Each instance registers itself in
 * a static map under a random UUID. The activity receives that UUID as the "name" extra and calls
 * getInstance to read back the listener, the ad item and the bitmaps. load must run before show,
 * because the activity reads whatever adInfo and the bitmaps hold. show then calls load again,
 * which picks a new ad and replaces adInfo and both bitmaps.
 */
package com.beldedor.ads.adapter.exit.inner.single;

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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * 自有广告
 *
 * 退出大图广告，全屏展示大海报、更多应用入口、更多应用列表
 */
public class InnerSingleExitAd {
	/**
	 * Weak references let an ad be collected while its UUID key stays registered; getInstance then
	 * yields null for that key.
	 */
	private static HashMap<String, WeakReference<InnerSingleExitAd>> instances =
		new HashMap<String, WeakReference<InnerSingleExitAd>>();
	
	/**
	 * Random UUID set in the constructor; it is both the key in instances and the "name" extra
	 * passed to the activity.
	 */
	private String adId;
	/**
	 * Held weakly so this ad does not keep the caller's context alive; show builds and starts its
	 * intent from it.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Filled by load from the cache files; load sets loaded only when both are non-null, and the
	 * activity picks one by screen orientation.
	 */
	private Bitmap horizontalBitmap, verticalBitmap;
	private InnerAdItem adInfo;
	
	/**
	 * load clears this first and sets it only after an ad was picked and both images decoded.
	 */
	private boolean loaded;
	private InnerAdListener listener; // 事件监听器
	
	private boolean showMore; // 是否显示更多应用按钮
	/**
	 * affJson and placement are only passed on as extras; the activity sends them in its show and
	 * click events as __aff_info and __ad_id.
	 */
	private String affJson;
	private String placement;
	
	public InnerSingleExitAd(Context context) {
		contextRef = new WeakReference<Context>(context);
		adId = UUID.randomUUID().toString();
		if (instances == null) {
			instances = new HashMap<String, WeakReference<InnerSingleExitAd>>();
		}
		// Registration lets the activity, which only gets the UUID string, find this object.
		instances.put(adId, new WeakReference<InnerSingleExitAd>(this));
	}
	
	/**
	 * An unknown key makes instances.get return null, so the dereference throws and is caught and
	 * reported. A cleared weak reference returns null directly. Both cases give the caller null.
	 */
	public static InnerSingleExitAd getInstance(String instanceKey) {
		try {
			return instances.get(instanceKey).get();
		} catch (Throwable e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAd getInstance: " + e.getMessage());
			return null;
		}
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
	
	public void setPlacement(String placement) {
		this.placement = placement;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public InnerAdListener getListener() {
		return listener;
	}
	
	public InnerAdItem getAdInfo() {
		return adInfo;
	}
	
	public Bitmap getHorizontalBitmap() {
		return horizontalBitmap;
	}
	
	public Bitmap getVerticalBitmap() {
		return verticalBitmap;
	}

	/**
	 * 按权重随机选择一个广告
	 */
	private InnerAdItem pickRandomAdInfo() {
    	// Returns null only when the configured list is null or empty; otherwise it always returns
    	// an item.
    	ArrayList<InnerAdItem> adInfos = AdConfig.getInstance().getInnerAds();
		if (adInfos == null || adInfos.isEmpty()) {
			return null;
		}
		
		InnerAdItem result = null;
		try {
			// 累加权重
			int totalNum = 0;
			for (InnerAdItem item : adInfos) {
				// Assumes weights are non-negative integers; the sum is the range for the random
				// draw.
				totalNum += item.weight;
			}

			// 随机选择
			int randomNum = totalNum > 0 ? new Random().nextInt(totalNum) : 0;
			int currentNum = 0;
			for (InnerAdItem item : adInfos) {
				currentNum += item.weight;
				if (randomNum < currentNum) {
					result = item;
					break;
				}
			}
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAd getRandomAdInfo: " + e.getMessage());
		}

		// Falls back to the first item when every weight is zero or the draw threw.
		if (result == null) {
			result = adInfos.get(0);
		}
		
		return result;
	}

	public void load() {
		// Cleared up front so a failed reload does not leave the previous success flag set.
		loaded = false;
		try {
			adInfo = pickRandomAdInfo();
			AdLog.logInfoIfDebug("退出大图广告，随机到的广告信息：" + adInfo);

			if (adInfo != null) {
				AdLog.logInfoIfDebug("InnerSingleExitAd imgUrlH: " + adInfo.imgUrlH + " imgUrlV: " + adInfo.imgUrlV);
				// Images are read only from the local cache keyed by URL; nothing is downloaded
				// here. decodeFile returns null for a missing or undecodable file, which ends in
				// onError(0).
				File cacheFileV = FileStore.getCacheFile(adInfo.imgUrlV);
				verticalBitmap = BitmapFactory.decodeFile(cacheFileV.getAbsolutePath());
				File cacheFileH = FileStore.getCacheFile(adInfo.imgUrlH);
				horizontalBitmap = BitmapFactory.decodeFile(cacheFileH.getAbsolutePath());
			}
			// Any missing piece reports error code 0, the same code the catch block uses.
			if (adInfo == null || horizontalBitmap == null || verticalBitmap == null) {
				if (listener != null) {
					listener.onError(0);
				}
			} else {
				loaded = true;
				if (listener != null) {
					listener.onLoaded();
				}
			}
		} catch (Throwable e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAd load: " + e.getMessage());
			if (listener != null) {
				listener.onError(0);
			}
		}
	}

	/**
	 * 退出大图广告，依据屏幕方向全屏展示大海报、更多应用入口、更多应用列表
	 */
	public void show() {
		try {
			Intent intent = new Intent(contextRef.get(), InnerSingleExitAdActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The UUID lets the activity fetch this exact instance from instances.
			intent.putExtra("name", adId);
			intent.putExtra("showMore", showMore);
			intent.putExtra("affJson", affJson);
			intent.putExtra("placement", placement);
			contextRef.get().startActivity(intent);
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAd show: " + e.getMessage());
		}
		
		// Runs whether or not the activity started, and replaces adInfo and both bitmaps with a
		// new weighted pick.
		load();
	}
}
