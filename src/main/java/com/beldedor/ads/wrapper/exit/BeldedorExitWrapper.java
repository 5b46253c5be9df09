/*
 * Wraps the exit ad for the app. isReady() reads the exit config from OnlineConfig and asks that
 * config's request strategy for an adapter whenever the cached adapter is not valid and loaded. It
 * then attaches one shared ExitListener to the adapter. show() does nothing until isReady() has
 * stored a config, and it checks readiness again on the main thread before showing. The inner
 * listener forwards adapter events to the app's BeldedorExitAdListener and reports display and
 * click events through TrackingReporter, so mExitAdapter and mConfig are state shared by the show
 * path and the callbacks.
 */
package com.beldedor.ads.wrapper.exit;

import android.content.Context;

import com.beldedor.ads.adapter.exit.ExitListener;
import com.beldedor.ads.adapter.exit.impl.ExitAdapter;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.adtypes.ExitConfig;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;
import java.util.Map;

public class BeldedorExitWrapper {
    /**
     * Application context from the constructor, handed to the strategy's peek whenever a new
     * adapter is needed.
     */
    private Context mContext;
    private BeldedorExitAdListener mBeldedorExitListener;
    /**
     * Kept between isReady() calls so a loaded ad is reused rather than peeked again; it is
     * replaced only when it is null, invalid or not loaded.
     */
    private ExitAdapter mExitAdapter;
    /**
     * Reassigned on every isReady() call and null when no config was found; show() drops the
     * request while it is null.
     */
    private ExitConfig mConfig;
    private String mPlacement;
    /**
     * Rebuilt from mConfig on each isReady() call that finds a config.
     */
    private RequestStrategy<ExitAdapter> mRequest;

    public BeldedorExitWrapper(Context context) {
        // Keeps only the application context, so the wrapper does not hold on to the Activity it
        // was created from.
        mContext = context.getApplicationContext();
    }

    /**
     * A single listener instance is set on every adapter that isReady() stores; each callback
     * reads the current mExitAdapter and mConfig, so the reports describe whichever adapter was
     * stored last.
     */
    private ExitListener mExitListener = new ExitListener() {
        @Override
        public void onDisplayed() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onDisplayed");
            // The app callback runs before the tracking block, so an exception there cannot stop
            // the app from being told.
            if (mBeldedorExitListener != null) {
                mBeldedorExitListener.onDisplayed();
            }

            // Tracking is wrapped so that any exception, such as a null affiliate info or config,
            // is logged and reported instead of escaping into the adapter's callback.
            try {
                Map<String, String> params = new HashMap<>();
                params.put("__aff_info", mExitAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());

                TrackingReporter.create().setEventName("_NEW_ETA_SHOWOK").addParams(params)
                        .sendEventAndRetry();
            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorExitWrapper onDisplayed: " + e.getMessage());
            }
        }

        @Override
        public void onClicked() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onClicked");
            if (mBeldedorExitListener != null) {
                mBeldedorExitListener.onClicked();
            }

            try {
                String eventName;
                // An exact, case-sensitive match of the affiliate ad unit id "list" reports a list
                // click; every other id reports the interstitial click event.
                if (mExitAdapter.getAffInfo().adUnitId.equals("list")) {
                    eventName = "_NEW_ETA_CLICK_LIST";
                } else {
                    eventName = "_NEW_ETA_CLICK_INT";
                }
                Map<String, String> params = new HashMap<>();
                params.put("__aff_info", mExitAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());

                TrackingReporter.create().setEventName(eventName).addParams(params).sendEventAndRetry();
            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorExitWrapper onClicked: " + e.getMessage());
            }
        }

        @Override
        public void onClickMore() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onClickMore");
            if (mBeldedorExitListener != null) {
                mBeldedorExitListener.onClickedMore();
            }

            try {
                Map<String, String> params = new HashMap<>();
                params.put("__aff_info", mExitAdapter.getAffInfo().label);
                params.put("__ad_id", mConfig.getPlacement());

                TrackingReporter.create().setEventName("_NEW_ETA_CLICK_MORE").addParams(params)
                        .sendEventAndRetry();
            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorExitWrapper onClickMore: " + e.getMessage());
            }
        }

        // Cancel and exit are only forwarded to the app; no tracking event is sent for them.
        @Override
        public void onCancel() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onCancel");
            if (mBeldedorExitListener != null) {
                mBeldedorExitListener.onCancel();
            }
        }

        @Override
        public void onExit() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onExit");
            if (mBeldedorExitListener != null) {
                mBeldedorExitListener.onExit();
            }
        }

        // Only logged; BeldedorExitAdListener has no close callback, so the app is not notified.
        @Override
        public void onClosed() {
            AdLog.logInfoIfDebug("BeldedorExitWrapper onClosed");
        }
    };

    public boolean isReady() {
        try {
            // The localDefault flag selects which exit config key is read, and mPlacement keeps
            // the short name used in the not-found report and log.
            if (OnlineConfig.localDefault) {
                mConfig = OnlineConfig.getInstance().getExitConfig(AdFormat.EXIT + "_local_default");
                mPlacement = "local_default";
            } else {
                mConfig = OnlineConfig.getInstance().getExitConfig(AdFormat.EXIT + "_exit_ads");
                mPlacement = "exit_ads";
            }

            // A missing config returns false early and leaves mConfig null, which also keeps
            // show() inactive until a later call finds one.
            if (mConfig == null) {
                Map<String, String> map = new HashMap<>();
                map.put("__ad_type", "exit_ads");
                map.put("__ad_id", mPlacement);
                TrackingReporter.create().setEventName("_NEW_NT_FOUND_ADID").addParams(map)
                        .sendEventAndRetry();

                AdLog.logError("退出广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
                return false;
            }

            // The strategy is fetched again on each call because mConfig may have changed since
            // the last one.
            mRequest = RequestStrategyFactory.getStrategy(mConfig);

            boolean beforeReady = false;
            // The cached adapter is reused only when it is non-null, valid and loaded; otherwise
            // the strategy is asked for a new one, and that result may be null.
            if (mExitAdapter != null && mExitAdapter.isValid() && mExitAdapter.isLoaded()) {
                beforeReady = true;
            }
            AdLog.logInfoIfDebug("BeldedorExitWrapper: mExitAdapter isReady: " + beforeReady);
            if (!beforeReady) {
                AdLog.logInfoIfDebug("BeldedorExitWrapper peek");
                mExitAdapter = mRequest.peek(mContext, true);
            }

            if (mExitAdapter != null) {
                // The shared listener is set on the reused adapter and on a newly peeked one
                // alike.
                mExitAdapter.setListener(mExitListener);
                AdLog.logInfoIfDebug("BeldedorExitWrapper peek成功， 联盟: " + mExitAdapter.getType());
            } else {
                AdLog.logInfoIfDebug("BeldedorExitWrapper peek失败");
            }

            // Readiness is computed again after the peek, so a peeked adapter that has not
            // finished loading still gives false.
            boolean finalReady = false;
            if (mExitAdapter != null && mExitAdapter.isValid() && mExitAdapter.isLoaded()) {
                finalReady = true;
            }
            AdLog.logVerbose("退出广告 isReady return: " + finalReady);
            return finalReady;
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BeldedorExitWrapper isReady: " + e.getMessage());
            AdLog.logVerbose("退出广告 isReady return: false");
            return false;
        }
    }

    public void setBeldedorExitAdListener(BeldedorExitAdListener adListener) {
        mBeldedorExitListener = adListener;  // 外部的回调，包括退出，取消等回调
    }

    public void show() {
        // Needs an earlier isReady() that found a config; without one the call does nothing.
        if (mConfig != null) {
            // The work runs on the main thread, where readiness is checked again because it may
            // have changed since the caller's own isReady().
            AdSdkUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When no adapter has been stored yet, nothing is shown and isReady() is
                        // not called here.
                        if (mExitAdapter != null) {
                            if (isReady()) {
                                AdLog.logInfoIfDebug("退出广告展示, 联盟：" + mExitAdapter.getAffInfo().networkName);
                                // _NEW_ETA_SHOW is sent once show() has been requested;
                                // _NEW_ETA_SHOWOK comes later, from onDisplayed.
                                mExitAdapter.show();

                                Map<String, String> params = new HashMap<>();
                                params.put("__aff_info", mExitAdapter.getAffInfo().label);
                                params.put("__ad_id", mConfig.getPlacement());

                                TrackingReporter.create().setEventName("_NEW_ETA_SHOW").addParams(params)
                                        .sendEventAndRetry();
                            }
                        }
                    } catch (Exception e) {
                        AdLog.errorPlain(e.getMessage());
                        TrackingReporter.create().reportException("BeldedorExitWrapper show: " + e.getMessage());
                    }
                }
            });
        }
    }
}
