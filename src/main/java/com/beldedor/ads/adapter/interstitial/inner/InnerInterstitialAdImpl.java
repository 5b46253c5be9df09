/*
 * Picks one of the configured own ads whose two posters are already in the file cache, decodes
 * both posters, and launches InnerInterstitialActivity to show them. Each instance registers under
 * a random id in a static map, which the activity reads to get the listener, ad and bitmaps. The
 * auto-close time, placement and label must be set before show(), which copies them into the
 * intent. loaded is true only from a successful load until the next show, load or destroy.
 */
package com.beldedor.ads.adapter.interstitial.inner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
 * 插屏大图广告，按屏幕方向全屏展示一张已缓存的海报和关闭按钮
 */
public class InnerInterstitialAdImpl {
	/**
	 * Maps each ad id to its holder so the activity can find the instance that show() launched.
	 * The weak references keep this map from holding holders alive; destroy() removes the entry.
	 */
	private static HashMap<String, WeakReference<InnerInterstitialAdImpl>> instances =
		new HashMap<String, WeakReference<InnerInterstitialAdImpl>>();

	private String adId;
	/**
	 * Held weakly, so show() depends on the caller keeping the context alive.
	 */
	private WeakReference<Context> contextRef;
	private Bitmap horizontalBitmap, verticalBitmap;
	private InnerAdItem adInfo;

	private boolean loaded;
	private InnerInterstitialListener listener; // 事件监听器

	private long endTime; // 自动关闭时间，单位秒，0表示不自动关闭
	private String placement;
	private String label; // 供应商信息json，统计时作为__aff_info

	public InnerInterstitialAdImpl(Context context) {
		contextRef = new WeakReference<Context>(context);
		// The random id is passed to the activity as its "name" extra.
		adId = UUID.randomUUID().toString();
		instances.put(adId, new WeakReference<InnerInterstitialAdImpl>(this));
	}

	/**
	 * Returns null for an unknown key or a collected holder.
	 */
	static InnerInterstitialAdImpl getInstance(String instanceKey) {
		WeakReference<InnerInterstitialAdImpl> ref = instances.get(instanceKey);
		return ref != null ? ref.get() : null;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setListener(InnerInterstitialListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	InnerInterstitialListener getListener() {
		return listener;
	}

	InnerAdItem getAdInfo() {
		return adInfo;
	}

	Bitmap getHorizontalBitmap() {
		return horizontalBitmap;
	}

	Bitmap getVerticalBitmap() {
		return verticalBitmap;
	}

	/**
	 * Both posters of the item are in the file cache.
	 */
	private boolean isCached(InnerAdItem item) {
		// File names come from each URL's md5, so an item counts as cached only once
		// ResourceDownloader has checked both posters and moved them into place.
		return FileStore.getCacheFile(item.imgUrlH).exists()
			&& FileStore.getCacheFile(item.imgUrlV).exists();
	}

	/**
	 * 按权重在海报已缓存的广告中随机选择一个，没有则返回null
	 */
	private InnerAdItem pickRandomAdInfo() {
		ArrayList<InnerAdItem> adInfos = AdConfig.getInstance().getInnerAds();
		if (adInfos == null || adInfos.isEmpty()) {
			return null;
		}

		ArrayList<InnerAdItem> cached = new ArrayList<InnerAdItem>();
		int totalNum = 0;
		for (InnerAdItem item : adInfos) {
			if (isCached(item)) {
				cached.add(item);
				totalNum += item.weight;
			}
		}
		if (cached.isEmpty()) {
			return null;
		}

		// 随机选择：randomNum落在哪个权重区间就选哪个
		int randomNum = totalNum > 0 ? new Random().nextInt(totalNum) : 0;
		int currentNum = 0;
		for (InnerAdItem item : cached) {
			currentNum += item.weight;
			if (randomNum < currentNum) {
				return item;
			}
		}
		// All weights are 0: the first cached item is used.
		return cached.get(0);
	}

	public void load() {
		loaded = false;
		try {
			adInfo = pickRandomAdInfo();
			AdLog.logInfoIfDebug("插屏大图广告，随机到的广告信息：" + adInfo);

			// Cleared before decoding, so a failed load keeps no poster from an earlier pick.
			horizontalBitmap = null;
			verticalBitmap = null;
			if (adInfo != null) {
				File cacheFileV = FileStore.getCacheFile(adInfo.imgUrlV);
				verticalBitmap = BitmapFactory.decodeFile(cacheFileV.getAbsolutePath());
				File cacheFileH = FileStore.getCacheFile(adInfo.imgUrlH);
				horizontalBitmap = BitmapFactory.decodeFile(cacheFileH.getAbsolutePath());
			}
			// Both orientations must decode, because the activity can switch orientation while it
			// is showing.
			if (adInfo == null || horizontalBitmap == null || verticalBitmap == null) {
				if (listener != null) {
					// The error code is always 0, so the listener cannot tell the failure causes
					// apart.
					listener.onLoadFailed(0);
				}
			} else {
				loaded = true;
				if (listener != null) {
					listener.onLoaded();
				}
			}
		} catch (Throwable e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerInterstitialAdImpl load: " + e.getMessage());
			if (listener != null) {
				listener.onLoadFailed(0);
			}
		}
	}

	/**
	 * 全屏展示海报；展示后广告即被使用，需要重新load
	 */
	public void show() {
		if (!loaded) {
			return;
		}
		try {
			// Cleared before launching, so a second show() does nothing until load() succeeds
			// again, even if startActivity throws.
			loaded = false;
			Intent intent = new Intent(contextRef.get(), InnerInterstitialActivity.class);
			// NEW_TASK is required because the stored context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("name", adId);
			intent.putExtra("endTime", endTime);
			intent.putExtra("label", label);
			intent.putExtra("placement", placement);
			contextRef.get().startActivity(intent);
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerInterstitialAdImpl show: " + e.getMessage());
		}
	}

	public void destroy() {
		loaded = false;
		// Only the registry entry and the flag are cleared; the decoded bitmaps stay referenced by
		// this object.
		instances.remove(adId);
	}
}
