/*
 * Debug screen for the fixed reward video placement "rewarded_video". It lists seven hard-coded
 * network names, each with three markers: whether the network's SDK is available, whether it
 * appears in the placement's affiliate list, and whether the strategy holds a ready ad for it.
 * onCreate loads the config, collects the affiliate keys and takes a snapshot of ready ads.
 * refreshList then redraws and posts refreshTask every 3000 ms; refreshTask takes a new snapshot
 * and calls refreshList again until onDestroy removes the callback. Tapping a ready row shows that
 * ad with a listener that only logs.
 */
package com.beldedor.ads.wrapper.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldedor.ads.adapter.SdkAvailability;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.adapter.video.RewardVideoListener;
import com.beldedor.ads.adapter.video.base.RewardVideoAdapter;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.adtypes.RewardVideoConfig;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeldedorRewardVideoDebugActivity extends Activity {

    private ListView listView;

    private UnionListAdapter unionAdapter;

    private RequestStrategy<RewardVideoAdapter> strategy;

    private RewardVideoConfig placementConfig;

    /**
     * Affiliate placement keys from the config. Inside UnionListAdapter a field of the same name
     * shadows this one, so isConfigured reads this list while the rows come from
     * getDefaultUnions().
     */
    private ArrayList<String> unionNames = new ArrayList<>();

    /**
     * Replaced wholesale on each refresh with the strategy's current map, keyed by the names shown
     * in the rows.
     */
    private Map<String, RewardVideoAdapter> readyAds = new HashMap<>();

    class UnionListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<String> unionNames;

        public UnionListAdapter(Context context, List<String> unionNames) {
            inflater = LayoutInflater.from(context);
            this.unionNames = unionNames;
        }

        /**
         * Resources are resolved by name at runtime through AdSdkUtils rather than through
         * generated ids.
         */
        private int getResourceId(String typeName, String name) {
            return AdSdkUtils.getResourceId(BeldedorRewardVideoDebugActivity.this, typeName, name);
        }

        public String getUnionName(int position) {
            return unionNames.get(position);
        }

        @Override
        public int getCount() {
            return unionNames.size();
        }

        @Override
        public Object getItem(int position) {
            return getUnionName(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the views cached in its tag, so inflation and findViewById run
            // only for new rows.
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(getResourceId("layout", "ad_activity_video_debug_item"), null);
                holder.layout = (LinearLayout) convertView.findViewById(getResourceId("id", "ad_video_debug_layout"));
                holder.unionLabel = (TextView) convertView.findViewById(getResourceId("id", "ad_video_debug_union"));
                holder.sdkStatus = (TextView) convertView.findViewById(getResourceId("id", "ad_video_debug_sdk"));
                holder.serverStatus = (TextView) convertView.findViewById(getResourceId("id", "ad_video_debug_server"));
                holder.readyStatus = (TextView) convertView.findViewById(getResourceId("id", "ad_video_debug_ready"));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String unionName = getUnionName(position);
            holder.unionLabel.setText(unionName);

            // Each check runs twice, once for the marker text and once for its colour, so both
            // reflect the same state only if nothing changes in between.
            holder.sdkStatus.setText(isUnionSdkAvailable(unionName) ? "\u2714" : "\u2718");
            holder.sdkStatus.setTextColor(isUnionSdkAvailable(unionName) ? getSuccessColor() : getFailColor());

            // 联盟ID是否已经配置到联盟参数
            holder.serverStatus.setText(isConfigured(unionName) ? "\u2714" : "\u2718");
            holder.serverStatus.setTextColor(isConfigured(unionName) ? getSuccessColor() : getFailColor());

            // 当前联盟广告是否缓存好
            holder.readyStatus.setText(isReady(unionName) ? "\u2714" : "\u2718");
            holder.readyStatus.setTextColor(isReady(unionName) ? getSuccessColor() : getFailColor());

            // The click handler is rebuilt on every bind and captures this row's name, so recycled
            // views act on the row now shown.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReady(unionName)) {
                        RewardVideoAdapter rewardAd = readyAds.get(unionName);
                        // This replaces any listener the adapter had; the debug listener only logs
                        // and grants nothing.
                        rewardAd.setListener(new RewardVideoListener() {

                            // Zero means the ad has not reported opening; it is reset after each
                            // close so one open is measured only once.
                            private long openTime = 0;

                            @Override
                            public void onRewardedVideoAdOpened() {
                                AdLog.logInfoIfDebug("BeldedorRewardVideoDebugActivity " + unionName + " onVideoAdDisplayed");

                                openTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onRewardedVideoAdClick() {
                                AdLog.logInfoIfDebug("BeldedorRewardVideoDebugActivity " + unionName + " onVideoAdClicked");
                            }

                            @Override
                            public void onRewardedVideoAdClosed() {
                                // 查询播放时间是否达到指定的关闭时间
                                long playSeconds = 0;
                                if (openTime > 0) {
                                    // Elapsed milliseconds are truncated to whole seconds: 12345
                                    // ms gives 12.345, cast to 12. Without an open event the
                                    // result stays 0.
                                    playSeconds = (long) ((System.currentTimeMillis() - openTime) * 0.001);
                                    openTime = 0;
                                }

                                // With a minimum of 15 seconds, a 12-second play logs the
                                // no-reward path; a minimum of 0 always logs the reward path.
                                if (playSeconds >= placementConfig.getMinRewardTime()) {
                                    AdLog.logInfoIfDebug("BeldedorRewardVideoDebugActivity " + unionName + " onVideoAdReward");

                                } else {
                                    AdLog.logInfoIfDebug("BeldedorRewardVideoDebugActivity " + unionName + " onVideoAdDontReward");
                                }

                                AdLog.logInfoIfDebug("BeldedorRewardVideoDebugActivity " + unionName + " onVideoAdClosed");
                            }
                        });

                        // After show, refreshList redraws at once and schedules a further refresh.
                        rewardAd.show();

                        // 刷新
                        refreshList();

                    } else {
                        Toast.makeText(BeldedorRewardVideoDebugActivity.this, unionName + " not ready",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            LinearLayout layout;
            TextView unionLabel;
            TextView sdkStatus;
            TextView serverStatus;
            TextView readyStatus;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is forced to portrait only when it is not already portrait.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_video_debug"));

        placementConfig = OnlineConfig.getInstance().getRewardedVideoConfig(AdFormat.REWARDVIDEO + "_rewarded_video");
        if (placementConfig != null) {
            strategy = RequestStrategyFactory.getStrategy(placementConfig);

            ArrayList<AffiliateInfo> affiliateInfoArrayList = placementConfig.getAffiliates();
            unionNames.clear();
            // A null or empty affiliate list leaves unionNames empty, so every row shows its
            // configured marker as false.
            if (affiliateInfoArrayList != null && !affiliateInfoArrayList.isEmpty()) {
                for (AffiliateInfo affInfo : affiliateInfoArrayList) {
                    unionNames.add(affInfo.getPlacementKey());
                }
            }

            // 联盟列表
            listView = (ListView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_video_debug_listView"));
            // The rows come from the fixed default list, so a configured network missing from that
            // list never appears.
            unionAdapter = new UnionListAdapter(this, getDefaultUnions());
            listView.setAdapter(unionAdapter);

            // 当前缓存的广告
            readyAds = strategy.getReadyAds();

            // 刷新对象
            refreshList();

        } else {
            // Without a config nothing is set up; the activity shows a toast and closes.
            Toast.makeText(this, "配置还没有加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private List<String> getDefaultUnions() {
        List<String> unions = new ArrayList<>();
        unions.add("admob");
        unions.add("adcolony");
        unions.add("mobvista");
        unions.add("unity");
        unions.add("vungle");
        unions.add("appnext");
        unions.add("applovin");
        return unions;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task ends the refresh loop so it stops touching this finished
        // activity.
        AdSdkUtils.removeMainCallbacks(refreshTask);
    }

    /**
     * Takes a new snapshot before redrawing, so the ready markers follow ads loading or being
     * consumed in the background.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            readyAds = strategy.getReadyAds();

            refreshList();
        }
    };

    private void refreshList() {
        unionAdapter.notifyDataSetChanged();

        // Each redraw schedules the next one, which makes this a self-repeating 3-second loop.
        AdSdkUtils.postMainDelayed(refreshTask, 3000);
    }

    /**
     * 激活成功颜色
     */
    private int getSuccessColor() {
        // Returned as a packed colour int for setTextColor, as is the fail colour below.
        return 0xff669900;
    }

    /**
     * 激活失败颜色
     */
    private int getFailColor() {
        return 0xffcc0000;
    }

    /**
     * 联盟相关SDK能否正确加载
     *
     * @param unionName String
     * @return boolean
     */
    private boolean isUnionSdkAvailable(String unionName) {

        // The checks are independent, and each name matches at most one; an unknown name keeps
        // false.
        boolean ret = false;

        if (unionName.equals("admob")) {
            ret = SdkAvailability.isAdmobAvailable();
        }

        if (unionName.equals("adcolony")) {
            ret = SdkAvailability.isAdcolonyAvailable();
        }

        if (unionName.equals("mobvista")) {
            ret = SdkAvailability.isMobvistaAvailable();
        }

        if (unionName.equals("unity")) {
            ret = SdkAvailability.isUnityAvailable();
        }

        if (unionName.equals("vungle")) {
            ret = SdkAvailability.isVungleAvailable();
        }

        if (unionName.equals("appnext")) {
            ret = SdkAvailability.isAppnextAvailable();
        }

        if (unionName.equals("applovin")) {
            ret = SdkAvailability.isApplovinAvailable();
        }

        AdLog.logDebug("hasAdUnion: " + unionName + " return: " + ret);
        return ret;
    }

    /**
     * 联盟ID是否已经配置到联盟参数
     *
     * @param unionName String
     * @return boolean
     */
    private boolean isConfigured(String unionName) {
        return unionNames.contains(unionName);
    }

    /**
     * 当前联盟广告是否缓存好
     *
     * @param unionName String
     * @return boolean
     */
    private boolean isReady(String unionName) {

        // True only when the snapshot has this key with a non-null adapter that reports ready at
        // the moment of the call; an empty map or a missing key gives false.
        if (!readyAds.isEmpty()) {
            if (readyAds.containsKey(unionName)) {
                RewardVideoAdapter rewardAd = readyAds.get(unionName);
                if (rewardAd != null && rewardAd.isReady()) {
                    return true;

                } else {
                    return false;
                }

            } else {
                return false;
            }
        }

        return false;
    }
}
