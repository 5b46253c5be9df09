/*
 * Wraps one interstitial ad placement: it looks up the placement's config in OnlineConfig, gets a
 * request strategy for that config, takes a loaded ad adapter from the strategy through peek, and
 * shows it on the main thread after a short delay. isReady() and show() both re-read the config
 * and replace mRequest before isReadyNotBoot() touches the adapter, and isReadyNotBoot() depends
 * on that order. The inner listener forwards display, click and close events to the optional
 * caller listener and sends a tracking event for each. On close it drops the adapter and asks the
 * strategy to load again, so the next check peeks a fresh ad.
 */
package com.beldedor.ads.wrapper.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.interstitial.InterstitialListener;
import com.beldedor.ads.adapter.interstitial.base.BaseInterstitialAd;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.adtypes.InterstitialConfig;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.display.TriggerHelper;
import com.beldedor.ads.manager.display.TriggerParam;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;

/**
 * 插屏广告业务模块
 */
public class InterstitialAdWrapper {

    // 上次显示的时间戳
    private static final String KEY_SHOW_AD_REMOVE_MSG_MILLIS = "show_ad_remove_msg";

    /**
     * Always the application context taken in the constructor; it is used for preferences,
     * starting the dialog activity, and strategy load and peek, none of which need an Activity.
     */
    private Context mContext;
    /**
     * Null until initConfig() runs, then overwritten on every isReady() or show() call, so a
     * config change is picked up on the next call.
     */
    private InterstitialConfig mConfig;
    /**
     * Ad currently held; set by peek in isReadyNotBoot() and set back to null in onClosed() once
     * the close event has been tracked.
     */
    private BaseInterstitialAd mInterstitialAdapter;
    private RequestStrategy<BaseInterstitialAd> mRequest;
    /**
     * initConfig() may overwrite this with "local_default", and it keeps that value for the rest
     * of the wrapper's life.
     */
    private String mPlacement;
    private BeldedorInterstitialAdListener mBeldedorInterstitialAdListener;

    /**
     * Attached to every adapter that isReadyNotBoot() returns; each event first notifies the
     * caller listener and then builds its tracking event.
     */
    private InterstitialListener mInterstitialListener = new InterstitialListener() {
        @Override
        public void onDisplayed() {
            AdLog.logInfoIfDebug("BeldedorInterstitialWrapper onDisplayed");
            if (mBeldedorInterstitialAdListener != null) {
                mBeldedorInterstitialAdListener.onDisplayed();
            }

            // 广告联盟事件上报 Tracking
            try {
                // Any exception while building or sending the event is logged and reported, so a
                // tracking failure never prevents the caller listener call made just above.
                HashMap<String, String> params = new HashMap<>();
                params.put("__aff_info", mInterstitialAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());
                TrackingReporter.create().setEventName("_NEW_IL_SHOWOK").addParams(params).sendEventAndRetry();

            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorInterstitialWrapper onDisplayed: " + e.getMessage());
            }
        }

        @Override
        public void onClicked() {
            AdLog.logInfoIfDebug("BeldedorInterstitialWrapper onClicked: " + mPlacement);
            if (mBeldedorInterstitialAdListener != null) {
                mBeldedorInterstitialAdListener.onClicked();
            }

            // tracking
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("__aff_info", mInterstitialAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());
                TrackingReporter.create().setEventName("_NEW_IL_CLICK").addParams(params).sendEventAndRetry();

            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorInterstitialWrapper onClicked: " + e.getMessage());
            }
        }

        @Override
        public void onClosed() {
            // Order matters: the caller hears of the close first, then the optional remove-ad
            // dialog runs, then tracking, which still reads the adapter's aff info. Only after
            // that is the adapter cleared and a new load started.
            AdLog.logInfoIfDebug("BeldedorInterstitialWrapper onClosed");
            if (mBeldedorInterstitialAdListener != null) {
                mBeldedorInterstitialAdListener.onClosed();
            }

            // 判断是否弹移除广告提示
            if (mContext != null && mConfig != null && mConfig.isShowRemoveAdMessage()) {
                // 移除广告提示：每天最多弹一次
                long lastShowMillis = PrefsStore.getLong(mContext, KEY_SHOW_AD_REMOVE_MSG_MILLIS);
                // The timestamp is written before the dialog starts, so the dialog appears at most
                // once per local calendar day. A close at 09:00 shows it, a close at 23:00 the
                // same day is skipped, and the first close after midnight shows it again.
                if (!DateUtils.isToday(lastShowMillis)) {
                    PrefsStore.putLong(mContext, KEY_SHOW_AD_REMOVE_MSG_MILLIS, System.currentTimeMillis());
                    Intent intent = new Intent(mContext, BeldedorInterstitialDialogActivity.class);
                    // mContext is an application context, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }

            // tracking
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("__aff_info", mInterstitialAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());
                TrackingReporter.create().setEventName("_NEW_IL_CLOSE").addParams(params).sendEventAndRetry();

            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorInterstitialWrapper onClosed: " + e.getMessage());
            }

            // 清除
            mInterstitialAdapter = null;
            // 重新拉取广告
            if (mRequest != null) mRequest.load(mContext);
        }
    };

    /**
     * @param context   Context
     * @param placement String
     */
    public InterstitialAdWrapper(Context context, String placement) {
        // The context must be non-null; only its application context is kept.
        mContext = context.getApplicationContext();
        mPlacement = placement;
    }

    /**
     * 初始化广告配置
     *
     * @return boolean
     */
    private boolean initConfig() {
        // In local-default mode the constructor's placement is ignored. Otherwise the lookup key
        // is AdFormat.INTERSTITIAL, an underscore and the placement, so placement "home" looks up
        // the INTERSTITIAL value followed by "_home".
        if (OnlineConfig.localDefault) {
            mConfig = OnlineConfig.getInstance().getInterstitialConfig(AdFormat.INTERSTITIAL + "_local_default");
            mPlacement = "local_default";

        } else {
            mConfig = OnlineConfig.getInstance().getInterstitialConfig(AdFormat.INTERSTITIAL + "_" + mPlacement);
        }

        // A missing config sends a not-found tracking event and returns false; both isReady() and
        // show() stop there.
        if (mConfig == null) {
            // tracking
            HashMap<String, String> params = new HashMap<>();
            params.put("__ad_type", "interstitial");
            params.put("__ad_id", mPlacement);
            TrackingReporter.create().setEventName("_NEW_NT_FOUND_ADID").addParams(params).sendEventAndRetry();

            AdLog.logError("插屏广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 查询广告是否准备就绪，不带boot标识
     *
     * @return boolean
     */
    private boolean isReadyNotBoot() {

        try {
            // This first check only decides whether a peek is needed; the result returned is
            // recomputed after any peek.
            boolean isReady = mInterstitialAdapter != null && mInterstitialAdapter.isValid() && mInterstitialAdapter.isReady();
            AdLog.logInfoIfDebug("BeldedorInterstitialWrapper: " + mPlacement + " mInterstitialAdapter isReady: " + isReady);


            // 是否还没到指定时间
            TriggerParam showParam = mConfig.getTriggerParam();
            // This is a time gate measured from SDK init, which can return false even when an ad
            // is loaded. With a showTime of 30000 and init 10000 ms ago, 10000 < 30000 gives
            // false. The value is compared directly with milliseconds.
            long initTime = BeldedorAdsSdk.getInitTimestamp();
            long sinceInit = System.currentTimeMillis() - initTime;
            if (null != showParam && sinceInit < showParam.getShowTime()) {
                AdLog.warnPlain("BeldedorInterstitialWrapper: " + mPlacement + " is not time to show, isReady return false");
                AdLog.logInfo("插屏广告" + mPlacement + " isReady return false");
                return false;
            }

            // 如果广告未就绪，则尝试peek
            if (!isReady) {
                // When no usable ad is held, the strategy is asked for one, with the trigger
                // param's platform name passed as the preferred network.
                String showOrder = null;
                if (showParam != null) {
                    showOrder = showParam.getPlatformName();
                    AdLog.logInfoIfDebug("BeldedorInterstitialWrapper show_order配置的展示联盟：" + showOrder);
                }

                // 要展示的广告
                AdLog.logInfoIfDebug("BeldedorInterstitialWrapper: " + mPlacement + " peek");
                // mRequest is assigned in isReady() and show().
                // showOrder stays null when the config has no trigger param.
                mInterstitialAdapter = mRequest.peek(mContext, true, showOrder);
            }

            // The listener is set again even on an adapter that was already ready, so events from
            // whichever adapter is held reach this wrapper.
            if (mInterstitialAdapter != null) {
                mInterstitialAdapter.setListener(mInterstitialListener);
                AdLog.logInfoIfDebug("BeldedorInterstitialWrapper: " + mPlacement + " peek成功， 联盟: " + mInterstitialAdapter.getType());

            } else {
                AdLog.logInfoIfDebug("BeldedorInterstitialWrapper: " + mPlacement + " peek失败");
            }

            isReady = mInterstitialAdapter != null && mInterstitialAdapter.isValid() && mInterstitialAdapter.isReady();
            AdLog.logInfo("插屏广告" + mPlacement + " isReady return " + isReady);
            return isReady;

        } catch (Exception e) {
            // Any exception, including from the config or the strategy, makes the method report it
            // and return false.
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BeldedorInterstitialWrapper isReadyNotBoot: " + e.getMessage());
        }

        AdLog.logInfo("插屏广告" + mPlacement + " isReady return false");
        return false;
    }

    /**
     * Destroy the Ad
     */
    public void destroy() {
        // Destroys only the adapter currently held; when none has been peeked, or it was cleared
        // on close, this does nothing.
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.destroy();
        }
    }

    /**
     * 查询广告是否准备就绪
     *
     * @return boolean
     */
    public boolean isReady() {

        try {
            // 初始化配置
            if (!initConfig()) {
                return false;
            }

            // A strategy is obtained for the freshly read config on every call before any peek can
            // use it.
            mRequest = RequestStrategyFactory.getStrategy(mConfig);

            // A "boot" ad unit returns true at once, without checking or peeking any adapter.
            if (mConfig.getAdUnit().equals("boot")) {
                return true;
            }

        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BeldedorInterstitialWrapper isReady: " + e.getMessage());
            AdLog.logInfo("插屏广告" + mPlacement + " isReady return false");
            return false;
        }

        // For other units readiness means a valid, ready adapter that passes the time gate; this
        // call may peek one.
        return isReadyNotBoot();
    }

    public void setBeldedorInterstitialAdListener(BeldedorInterstitialAdListener listener) {
        this.mBeldedorInterstitialAdListener = listener;
    }

    /**
     * Show the Ad
     */
    public void show() {

        // show() re-reads the config itself and returns silently if none is found, so it does not
        // depend on a prior isReady() call.
        if (!initConfig()) {
            return;
        }
        mRequest = RequestStrategyFactory.getStrategy(mConfig);

        // All checks run when the task executes on the main thread 200 ms later, not at the moment
        // show() is called.
        AdSdkUtils.postMainDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // TriggerHelper decides display frequency first; only then does
                    // isReadyNotBoot() apply the time gate and possibly peek. This path runs even
                    // for a "boot" unit.
                    if (TriggerHelper.canShow(mConfig)) {
                        if (isReadyNotBoot() && mInterstitialAdapter != null) {
                            AdLog.logInfoIfDebug("插屏广告" + mPlacement + "展示, 联盟：" + mInterstitialAdapter.getAffInfo().networkName);
                            // recordShow follows immediately, so the next canShow check counts
                            // this display.
                            mInterstitialAdapter.show();

                            // 记录展示
                            TriggerHelper.recordShow(mConfig);

                            // tracking
                            HashMap<String, String> params = new HashMap<>();
                            params.put("__aff_info", mInterstitialAdapter.getAffInfo().label);
                            // This event uses the placement as __ad_id, while the listener events
                            // use mConfig.getPlacement().
                            params.put("__ad_id", mPlacement);
                            TrackingReporter.create().setEventName("_NEW_IL_SHOW").addParams(params).sendEventAndRetry();
                        }

                    } else {
                        AdLog.logWarn("插屏广告" + mPlacement + "没有达到显示条件");
                    }

                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("BeldedorInterstitialWrapper show: " + e.getMessage());
                }
            }
        }, 200);
    }

    /**
     * 打开插屏广告调试页面
     */
    public void showInterstitialDebugActivity(Activity activity) {
        // Started from the given Activity, so no new-task flag is needed here.
        Intent intent = new Intent(activity, BeldedorInterstitialDebugActivity.class);
        activity.startActivity(intent);
    }
}
