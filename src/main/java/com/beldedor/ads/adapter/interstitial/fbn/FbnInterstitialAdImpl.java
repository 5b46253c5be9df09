/*
 * Loads a Facebook rectangle ad view and launches FbnInterstitialActivity to show it. Each
 * instance registers itself under a random id in a static map. show() passes that id to the
 * activity, which reads back the listener and the view. The loaded flag is true only between a
 * successful load and the next show, load or destroy, so the host must call load again after each
 * show.
 */
package com.beldedor.ads.adapter.interstitial.fbn;

import android.content.Context;
import android.content.Intent;

import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.TrackingReporter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

/**
 * FBN插屏广告
 *
 * A Facebook rectangle ad view, loaded for the placement and shown full-screen by
 * FbnInterstitialActivity with a close control.
 */
public class FbnInterstitialAdImpl {
	/**
	 * Maps each ad id to its holder so the activity can find the instance that show() launched.
	 * The weak references keep this map from holding holders alive; destroy() removes the entry.
	 */
	private static HashMap<String, WeakReference<FbnInterstitialAdImpl>> instances =
		new HashMap<String, WeakReference<FbnInterstitialAdImpl>>();

	/**
	 * Registry key; fixed for the object's life, and destroy() removes it from the map.
	 */
	private String adId;
	private Context context;
	private String placement;
	private AdView adView;
	private boolean loaded;
	private FbnInterstitialAdListener listener; // 事件监听器

	public FbnInterstitialAdImpl(Context context, String placement) {
		this.context = context;
		this.placement = placement;
		// The random id is passed to the activity as its "name" extra.
		adId = UUID.randomUUID().toString();
		instances.put(adId, new WeakReference<FbnInterstitialAdImpl>(this));
	}

	/**
	 * Returns null for an unknown key or a collected holder.
	 */
	static FbnInterstitialAdImpl getInstance(String instanceKey) {
		WeakReference<FbnInterstitialAdImpl> ref = instances.get(instanceKey);
		return ref != null ? ref.get() : null;
	}

	public void setListener(FbnInterstitialAdListener listener) {
		this.listener = listener;
	}

	FbnInterstitialAdListener getListener() {
		return listener;
	}

	AdView getAdView() {
		return adView;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The AdView is made once at the rectangle size; its listener reports to whichever listener is
	 * set when an event fires.
	 */
	public void load() {
		// Cleared first, so show() does nothing until this load's onAdLoaded fires.
		loaded = false;
		if (adView == null) {
			adView = new AdView(context, placement, AdSize.RECTANGLE_HEIGHT_250);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdClicked(Ad ad) {
					if (listener != null) {
						listener.onClicked();
					}
				}

				@Override
				public void onAdLoaded(Ad ad) {
					loaded = true;
					if (listener != null) {
						listener.onLoaded();
					}
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					loaded = false;
					if (listener != null) {
						// The network's own error code is passed through unchanged.
						listener.onError(adError.getErrorCode());
					}
				}

				@Override
				public void onLoggingImpression(Ad ad) {

				}
			});
		}
		adView.loadAd();
	}

	/**
	 * 全屏展示已加载的广告；展示后广告即被使用，需要重新load
	 */
	public void show() {
		// Without a finished load, nothing is launched and no callback fires.
		if (!loaded) {
			return;
		}
		try {
			// Cleared before launching, so a second show() cannot open the same view again, even
			// if startActivity throws.
			loaded = false;
			Intent intent = new Intent(context, FbnInterstitialActivity.class);
			// NEW_TASK is required because the stored context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("name", adId);
			context.startActivity(intent);
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("FbnInterstitialAdImpl show: " + e.getMessage());
		}
	}

	public void destroy() {
		loaded = false;
		if (adView != null) {
			adView.destroy();
		}
		// After this, the activity can no longer find the holder by its id.
		instances.remove(adId);
	}
}
