/*
 * Wraps one rewarded-video placement for an Activity and reports each step as a tracking event.
 * The constructor fetches the placement config and preloads through a request strategy. isReady()
 * re-reads the config, applies the load-delay and show-time gates, then peeks an adapter and
 * attaches the shared listener. show() posts to the main thread and either grants the reward
 * straight away, when the config turns ads off, or plays the peeked adapter. The listener times
 * the video between open and close and weighs that time against the config's minimum. mPlacement
 * and mRewardVideoAdapter are set only by isReady(), so callers should call it before show().
 */
package com.beldedor.ads.wrapper.video;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.video.RewardVideoListener;
import com.beldedor.ads.adapter.video.base.RewardVideoAdapter;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.adtypes.RewardVideoConfig;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.manager.display.TriggerHelper;
import com.beldedor.ads.manager.display.TriggerParam;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;

public class RewardVideoWrapper {
	private Activity mContext;
	private RewardVideoConfig mConfig;
	private RequestStrategy<RewardVideoAdapter> mRequest;
	private RewardVideoAdapter mRewardVideoAdapter;

	private BeldedorRewardVideoAdListener mAdListener;
	private String mPlacement;
	private String mCpPlacement;

	/**
	 * Any exception here is logged and reported, not thrown, so mConfig or mRequest can stay null.
	 * The constructor always uses the "_rewarded_video" key and leaves mPlacement unset.
	 */
	public RewardVideoWrapper(Activity context) {
		mContext = context;
		try {
			mConfig = OnlineConfig.getInstance().getRewardedVideoConfig(AdFormat.REWARDVIDEO + "_rewarded_video");
			if (mConfig != null) {
				mRequest = RequestStrategyFactory.getStrategy(mConfig);
			}
			if (mRequest != null) {
				mRequest.preload(mContext);
			}
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("BeldedorRewardVideoWrapper construct: " + e.getMessage());
		}
	}

	/**
	 * Only pauses the current adapter; the wrapper's fields are kept.
	 */
	public void destroy() {
		if (mRewardVideoAdapter != null) {
			mRewardVideoAdapter.pause();
		}
	}

	/**
	 * Each call replaces mConfig, mRequest and mRewardVideoAdapter, so show() and the listener
	 * work with whatever the latest call picked. A missing config reports "_NEW_NT_FOUND_ADID" and
	 * returns false.
	 */
	public boolean isReady() {
		boolean isReady = false;
		try {
			if (OnlineConfig.localDefault) {
				mConfig = OnlineConfig.getInstance().getRewardedVideoConfig(AdFormat.REWARDVIDEO + "_local_default");
				mPlacement = "local_default";
			} else {
				mConfig = OnlineConfig.getInstance().getRewardedVideoConfig(AdFormat.REWARDVIDEO + "_rewarded_video");
				mPlacement = "rewarded_video";
			}

			if (mConfig == null) {
				HashMap<String, String> map = new HashMap<>();
				map.put("__ad_type", "rewarded_video");
				map.put("__ad_id", mPlacement);
				TrackingReporter.create()
						.setEventName("_NEW_NT_FOUND_ADID")
						.addParams(map)
						.sendEventAndRetry();
				AdLog.logError("视频广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
				return false;
			}

			// When isShowAd() is false, this returns true with no adapter at all. show() then
			// takes its skip path and grants the reward without playing a video.
			if (!mConfig.isShowAd()) {
				AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper: show_ad is false, isReady return true");
				isReady = true;
				AdLog.logInfo("视频广告 isReady return true");
				return true;
			}
			AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper: show_ad is true");
			mRequest = RequestStrategyFactory.getStrategy(mConfig);

			// 延时加载
			if (System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp() < AdConfig.getInstance().getDelay(AdFormat.REWARDVIDEO)) {
				mRequest.load(mContext);
			}

			TriggerParam triggerParam = mConfig.getTriggerParam();
			if (triggerParam != null) {
				long showTime = triggerParam.getShowTime();
				// Blocks showing until showTime ms have passed since init. With showTime 60000, a
				// call 20 s after init returns false.
				if (System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp() < showTime) {
					AdLog.warnPlain("BeldedorRewardVideoWrapper is not time to show, isReady return false");
					isReady = false;
					AdLog.logInfo("视频广告 isReady return false");
					return false;
				}
			}

			//如果有配置show_order，展示有序
			String platform = null;
			if (triggerParam != null) {
				platform = triggerParam.getPlatform();
				AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper show_order配置的展示联盟：" + platform);
			}
			AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper peek");
			// The show_order platform, or null when there is no trigger param, is passed to peek.
			// If an adapter is found, the shared listener is attached so its callbacks reach this
			// wrapper.
			mRewardVideoAdapter = mRequest.peek(mContext, false, platform);
			if (mRewardVideoAdapter != null) {
				AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper peek成功， 联盟: " + mRewardVideoAdapter.getType());
				mRewardVideoAdapter.setListener(mRewardVideoListener);
			} else {
				AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper peek失败");
			}
			// Readiness needs an adapter that is both valid and ready, and TriggerHelper.canShow
			// must also agree.
			isReady = mRewardVideoAdapter != null && mRewardVideoAdapter.isValid() && mRewardVideoAdapter.isReady();
			if (isReady && TriggerHelper.canShow(mConfig)) {
				isReady = true;
			} else {
				isReady = false;
			}
		} catch (Exception e) {
			isReady = false;
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("BeldedorRewardVideoWrapper isReady: " + e.getMessage());
		}
		AdLog.logInfo("视频广告 isReady return " + isReady);
		return isReady;
	}

	public void setBeldedorVideoAdListener(BeldedorRewardVideoAdListener adListener) {
		mAdListener = adListener;
	}

	/**
	 * Set when a video opens and reset to 0 when it closes. A value of 0 at close means no open
	 * was seen, so the watched time counts as 0.
	 */
	private long watchStartTime = 0;
	/**
	 * A single listener instance is handed to every adapter chosen by isReady(). Its callbacks
	 * read mRewardVideoAdapter, mPlacement and mCpPlacement as they stand at callback time.
	 */
	private RewardVideoListener mRewardVideoListener = new RewardVideoListener() {

		@Override
		public void onRewardedVideoAdOpened() {
			AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper onRewardedVideoAdOpened");
			watchStartTime = System.currentTimeMillis();
			if (mAdListener != null) {
				mAdListener.onVideoAdDisplayed();
			}
			try {
				HashMap<String, String> map = new HashMap<>();
				// If the adapter or its aff info is null, the resulting exception is caught below
				// and reported, so only the event is lost.
				map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
				map.put("__ad_id", mPlacement);
				map.put("__cp_ad_id", mCpPlacement);
				TrackingReporter.create()
						.setEventName("_NEW_RDA_SHOWOK")
						.addParams(map)
						.sendEventAndRetry();
			} catch (Exception e) {
				AdLog.errorPlain(e.getMessage());
				TrackingReporter.create().reportException("BeldedorRewardVideoWrapper onRewardedVideoAdOpened: " + e.getMessage());
			}
		}

		@Override
		public void onRewardedVideoAdClosed() {
			AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper onRewardedVideoAdClosed");
			// Starts the next load straight away, so a later isReady() has a fresh ad to peek.
			if (mRequest != null) {
				mRequest.load(mContext);
			}

			AdSdkUtils.postMain(new Runnable() {
				@Override
				public void run() {
					try {
						long watchedTime = 0;
						if (watchStartTime > 0) {
							// Milliseconds are scaled to seconds and truncated. An open at 1000
							// and a close at 16500 give 15500 × 0.001 = 15.5, which becomes 15.
							// With getMinRewardTime() of 15 that rewards, while 14.9 s becomes 14
							// and does not.
							watchedTime = (long)((System.currentTimeMillis() - watchStartTime) * 0.001);
							watchStartTime = 0;
						}
						AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper 观看时间：" + watchedTime + ", 发奖励的最小观看时间：" + mConfig.getMinRewardTime());
						if (watchedTime >= mConfig.getMinRewardTime()) {
							AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper 观看时间达到要求，发奖励");
							if (mAdListener != null) {
								mAdListener.onVideoAdReward();
							}
							HashMap<String, String> map = new HashMap<>();
							map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
							map.put("__ad_id", mPlacement);
							map.put("__cp_ad_id", mCpPlacement);
							TrackingReporter.create()
									.setEventName("_NEW_RDA_REWARDOK")
									.addParams(map)
									.sendEventAndRetry();
						} else {
							AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper 观看时间没有达到要求，不发奖励");
							if (mAdListener != null) {
								mAdListener.onVideoAdDontReward("Video watched time too short");
							}
							HashMap<String, String> map = new HashMap<>();
							map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
							map.put("__ad_id", mPlacement);
							map.put("__cp_ad_id", mCpPlacement);
							TrackingReporter.create()
									.setEventName("_NEW_RDA_REWARDNOK")
									.addParams(map)
									.sendEventAndRetry();
						}
						// The close event and onVideoAdClosed come after the reward decision, so
						// listeners always get the reward or no-reward callback before the close.
						HashMap<String, String> map = new HashMap<>();
						map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
						map.put("__ad_id", mPlacement);
						map.put("__cp_ad_id", mCpPlacement);
						TrackingReporter.create()
								.setEventName("_NEW_RDA_CLOSE")
								.addParams(map)
								.sendEventAndRetry();
						if (mAdListener != null) {
							mAdListener.onVideoAdClosed();
						}
					} catch (Exception e) {
						AdLog.errorPlain(e.getMessage());
						TrackingReporter.create().reportException("BeldedorRewardVideoWrapper onRewardedVideoAdClosed: " + e.getMessage());
					}

				}
			});

		}

		@Override
		public void onRewardedVideoAdClick() {
			AdLog.logInfoIfDebug("BeldedorRewardVideoWrapper onRewardedVideoAdClick");
			if (mAdListener != null) {
				mAdListener.onVideoAdClicked();
			}

			try {
				HashMap<String, String> map = new HashMap<>();
				map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
				map.put("__ad_id", mPlacement);
				map.put("__cp_ad_id", mCpPlacement);
				TrackingReporter.create()
						.setEventName("_NEW_RDA_CLICK")
						.addParams(map)
						.sendEventAndRetry();
			} catch (Exception e) {
				AdLog.errorPlain(e.getMessage());
				TrackingReporter.create().reportException("BeldedorRewardVideoWrapper onRewardedVideoAdClick: " + e.getMessage());
			}
		}

	};

	/**
	 * 展示广告
	 */
	public void show(final String customParam) {
		// With no config or an empty customParam, show() returns without any callback, so the
		// caller never hears back.
		if (mConfig == null) {
			return;
		}
		if (TextUtils.isEmpty(customParam)) {
			AdLog.logWarn("请传入有效的广告位信息，用来以后统计用户行为");
			return;
		}
		AdSdkUtils.postMain(new Runnable() {
			@Override
			public void run() {
				try {
					// mCpPlacement is assigned on the main thread before any event that reads it.
					mCpPlacement = customParam;
					// The skip event sends an empty aff info because no adapter is used.
					// onVideoAdReward and then onVideoAdClosed are called directly, with no video.
					if (!mConfig.isShowAd()) {
						AdLog.logInfo("根据配置，不播放视频直接向用户发奖励");
						HashMap<String, String> map = new HashMap<>();
						map.put("__aff_info", "");
						map.put("__ad_id", mPlacement);
						map.put("__cp_ad_id", mCpPlacement);
						TrackingReporter.create()
								.setEventName("_NEW_RDA_SHOW_SKIP")
								.addParams(map)
								.sendEventAndRetry();

						if (mAdListener != null) {
							mAdListener.onVideoAdReward();
							mAdListener.onVideoAdClosed();
						}
						return;
					}
					if (TriggerHelper.canShow(mConfig)) {
						// The short-circuit tests the adapter from the earlier isReady() first.
						// The inner isReady() call then re-peeks and may replace
						// mRewardVideoAdapter, so the adapter shown is the one from that second
						// call. recordShow follows show() so that later canShow checks count this
						// display.
						if (mRewardVideoAdapter != null && isReady()) {
							AdLog.logInfoIfDebug("视频广告展示,联盟：" + mRewardVideoAdapter.getAffInfo().networkName);
							mRewardVideoAdapter.show();
							TriggerHelper.recordShow(mConfig);
							HashMap<String, String> map = new HashMap<>();
							map.put("__aff_info", mRewardVideoAdapter.getAffInfo().label);
							map.put("__ad_id", mPlacement);
							map.put("__cp_ad_id", mCpPlacement);
							TrackingReporter.create()
									.setEventName("_NEW_RDA_SHOW")
									.addParams(map)
									.sendEventAndRetry();
						}
					} else {
						AdLog.logWarn("视频广告没有达到显示条件");
					}
				} catch (Exception e) {
					AdLog.errorPlain(e.getMessage());
					TrackingReporter.create().reportException("BeldedorRewardVideoWrapper show: " + e.getMessage());
				}
			}
		});

	}

	/**
	 * 显示 Debug 页
	 */
	public void showVideoDebugActivity(Activity activity) {
		// Opens the debug screen from the given activity, not from mContext.
		Intent intent = new Intent(activity, BeldedorRewardVideoDebugActivity.class);
		activity.startActivity(intent);
	}

}
