/*
 * Builds a debug screen that lists each interstitial placement key from OnlineConfig. Each row
 * shows, for five ad networks, whether the network's SDK is available, whether the server config
 * names it, and whether its strategy currently holds a ready ad. A self-rescheduling task on the
 * main thread re-binds the list every 3 seconds, so the checks stay live until onDestroy removes
 * the task. Tapping a network's area in a row shows that network's ready ad through showAd, using
 * a listener that only logs. When configs are not loaded yet, a toast is shown and the activity
 * finishes.
 */
package com.beldedor.ads.wrapper.interstitial;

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
import com.beldedor.ads.adapter.interstitial.InterstitialListener;
import com.beldedor.ads.adapter.interstitial.base.BaseInterstitialAd;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.manager.adtypes.InterstitialConfig;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeldedorInterstitialDebugActivity extends Activity {

	private ListView listView;
	/**
	 * Set only on the path where configs exist; refreshList dereferences it, so the refresh loop
	 * is started only on that path.
	 */
	private PlacementListAdapter adapter;

	// 定时器，每3秒刷新一次页面
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			refreshList();  // 刷新列表
		}
	};

	/**
	 * Re-binding the visible rows runs every check in getView again, and posting refreshTask after
	 * 3000 ms turns this into a loop that lasts until onDestroy removes the callback; it is
	 * started once, from onCreate.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();   // 刷新
		AdSdkUtils.postMainDelayed(refreshTask, 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Forces portrait whenever any other orientation is requested.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Layouts and view ids are resolved by name at runtime through AdSdkUtils rather than
		// through generated resource constants.
		setContentView(AdSdkUtils.getResourceId(this, "layout",
				"ad_activity_interstitial_debug"));
		// 遍历插屏配置信息
		Map<String, InterstitialConfig> configs = OnlineConfig.getInstance()
				.getInterstitialConfigs();
		List<String> placements = new ArrayList<String>();
		if (configs != null && !configs.isEmpty()) {
			// Rows appear in the key iteration order of the map that OnlineConfig returns.
			placements.addAll(configs.keySet());
			listView = (ListView) findViewById(AdSdkUtils.getResourceId(this,
					"id", "ad_interstitial_debug_listView"));

			adapter = new PlacementListAdapter(this, placements);
			listView.setAdapter(adapter);
			// Starts the refresh loop, and its first pass binds the list immediately.
			refreshList();
		} else {
			Toast.makeText(this, "配置还没有加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
			// Finishing here, before refreshList runs, means no refresh task is ever posted.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing refreshTask stops the 3-second loop, so no refresh runs against the destroyed
		// activity's list.
		AdSdkUtils.removeMainCallbacks(refreshTask);
	}

	/**
	 * Adapter over the list of placement keys; each row is bound from the current online config
	 * and strategy state, not from cached results.
	 */
	class PlacementListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> placements;

		public PlacementListAdapter(Context context,
				List<String> placements) {
			this.inflater = LayoutInflater.from(context);
			this.placements = placements;
		}

		private int getResourceId(String type, String name) {
			return AdSdkUtils.getResourceId(BeldedorInterstitialDebugActivity.this,
					type, name);
		}

		public String getPlacement(int position) {
			return this.placements.get(position);
		}

		@Override
		public int getCount() {
			return placements.size();
		}

		@Override
		public Object getItem(int position) {
			return getPlacement(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Each inflated row looks its views up once and keeps them in a ViewHolder stored as
			// the view tag, so recycled rows skip those lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						getResourceId("layout",
								"ad_activity_interstitial_debug_item"), null);
				holder.placementText = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_placement")));
				holder.admobLayout = ((LinearLayout) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_admob")));
				holder.admobSdk = ((TextView) convertView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_admob")));
				holder.admobServer = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_admob")));
				holder.admobReady = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_admob")));
				holder.facebookLayout = ((LinearLayout) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_facebook")));
				holder.facebookSdk = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_sdk_facebook")));
				holder.facebookServer = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_facebook")));
				holder.facebookReady = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_facebook")));
				holder.innerLayout = ((LinearLayout) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_inner")));
				holder.innerSdk = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_sdk_inner")));
				holder.innerServer = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_inner")));
				holder.innerReady = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_inner")));
				holder.fbnLayout = ((LinearLayout) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_fbn")));
				holder.fbnSdk = ((TextView) convertView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_fbn")));
				holder.fbnServer = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_fbn")));
				holder.fbnReady = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_fbn")));
				holder.vungleLayout = ((LinearLayout) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_vungle")));
				holder.vungleSdk = ((TextView) convertView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_vungle")));
				holder.vungleServer = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_vungle")));
				holder.vungleReady = ((TextView) convertView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_vungle")));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Declared final so the click listeners below capture this row's key; the listeners
			// are set again on every bind, so a recycled row acts on its current key.
			final String placement = getPlacement(position);
			// Drops the first 13 characters of the key for display; a key shorter than 13
			// characters makes substring throw StringIndexOutOfBoundsException.
			holder.placementText.setText("广告位：" + placement.substring(13));

			// Each network gets three marks: SDK present (hasAdUnion), named in the server config
			// (isOnServer) and ready in the strategy (isAdReady); each check runs twice, once for
			// the text and once for the color.
			holder.admobSdk.setText(hasAdUnion(placement, "admob") ? "✔" : "✘");
			holder.admobSdk.setTextColor(hasAdUnion(placement, "admob") ? getSuccessColor() : getFailColor());
			holder.admobServer.setText(isOnServer(placement, "admob") ? "✔" : "✘");
			holder.admobServer.setTextColor(isOnServer(placement, "admob") ? getSuccessColor() : getFailColor());
			holder.admobReady.setText(isAdReady(placement, "admob") ? "✔" : "✘");
			holder.admobReady.setTextColor(isAdReady(placement, "admob") ? getSuccessColor() : getFailColor());

			holder.facebookSdk.setText(hasAdUnion(placement, "facebook") ? "✔" : "✘");
			holder.facebookSdk.setTextColor(hasAdUnion(placement, "facebook") ? getSuccessColor() : getFailColor());
			holder.facebookServer.setText(isOnServer(placement, "facebook") ? "✔" : "✘");
			holder.facebookServer.setTextColor(isOnServer(placement, "facebook") ? getSuccessColor() : getFailColor());
			holder.facebookReady.setText(isAdReady(placement, "facebook") ? "✔" : "✘");
			holder.facebookReady.setTextColor(isAdReady(placement, "facebook") ? getSuccessColor() : getFailColor());

			holder.innerSdk.setText(hasAdUnion(placement, "inner") ? "✔" : "✘");
			holder.innerSdk.setTextColor(hasAdUnion(placement, "inner") ? getSuccessColor() : getFailColor());
			holder.innerServer.setText(isOnServer(placement, "inner") ? "✔" : "✘");
			holder.innerServer.setTextColor(isOnServer(placement, "inner") ? getSuccessColor() : getFailColor());
			holder.innerReady.setText(isAdReady(placement, "inner") ? "✔" : "✘");
			holder.innerReady.setTextColor(isAdReady(placement, "inner") ? getSuccessColor() : getFailColor());

			holder.fbnSdk.setText(hasAdUnion(placement, "fbn") ? "✔" : "✘");
			holder.fbnSdk.setTextColor(hasAdUnion(placement, "fbn") ? getSuccessColor() : getFailColor());
			holder.fbnServer.setText(isOnServer(placement, "fbn") ? "✔" : "✘");
			holder.fbnServer.setTextColor(isOnServer(placement, "fbn") ? getSuccessColor() : getFailColor());
			holder.fbnReady.setText(isAdReady(placement, "fbn") ? "✔" : "✘");
			holder.fbnReady.setTextColor(isAdReady(placement, "fbn") ? getSuccessColor() : getFailColor());

			holder.vungleSdk.setText(hasAdUnion(placement, "vungle") ? "✔" : "✘");
			holder.vungleSdk.setTextColor(hasAdUnion(placement, "vungle") ? getSuccessColor() : getFailColor());
			holder.vungleServer.setText(isOnServer(placement, "vungle") ? "✔" : "✘");
			holder.vungleServer.setTextColor(isOnServer(placement, "vungle") ? getSuccessColor() : getFailColor());
			holder.vungleReady.setText(isAdReady(placement, "vungle") ? "✔" : "✘");
			holder.vungleReady.setTextColor(isAdReady(placement, "vungle") ? getSuccessColor() : getFailColor());

			// 点击展示已就绪的广告
			holder.admobLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Readiness is checked again at tap time because the row may have been bound
					// up to 3 seconds earlier; tapping a network with no ready ad does nothing.
					if (isAdReady(placement, "admob")) {
						showAd(placement, "admob");
					}
				}
			});
			holder.facebookLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (isAdReady(placement, "facebook")) {
						showAd(placement, "facebook");
					}
				}
			});
			holder.innerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (isAdReady(placement, "inner")) {
						showAd(placement, "inner");
					}
				}
			});
			holder.fbnLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (isAdReady(placement, "fbn")) {
						showAd(placement, "fbn");
					}
				}
			});
			holder.vungleLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (isAdReady(placement, "vungle")) {
						showAd(placement, "vungle");
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds the views of one row: a tappable layout per network plus three mark views each,
		 * for SDK, server and ready.
		 */
		class ViewHolder {
			LinearLayout admobLayout;
			LinearLayout facebookLayout;
			LinearLayout innerLayout;
			LinearLayout fbnLayout;
			LinearLayout vungleLayout;
			TextView placementText;
			TextView admobReady;
			TextView admobSdk;
			TextView admobServer;
			TextView facebookReady;
			TextView facebookSdk;
			TextView facebookServer;
			TextView innerReady;
			TextView innerSdk;
			TextView innerServer;
			TextView vungleReady;
			TextView vungleSdk;
			TextView vungleServer;
			TextView fbnReady;
			TextView fbnSdk;
			TextView fbnServer;
		}
	}

	/**
	 * Maps a network label to an SDK check: fbn uses the facebook availability check, inner is
	 * always true, and a label matching none of the five stays false.
	 */
	private boolean hasAdUnion(String placement, String label) {
		boolean hasUnion = false;
		if (label.equals("admob"))
			hasUnion = SdkAvailability.isAdmobAvailable();
		if (label.equals("facebook"))
			hasUnion = SdkAvailability.isFacebookAvailable();
		if (label.equals("inner"))
			hasUnion = true;
		if (label.equals("fbn"))
			hasUnion = SdkAvailability.isFacebookAvailable();
		if (label.equals("vungle"))
			hasUnion = SdkAvailability.isVungleAvailable();
		AdLog.logDebug("hasAdUnion: " + label + " return: " + hasUnion);
		return hasUnion;
	}

	/**
	 * ARGB color for a passed check; getFailColor gives the color for a failed one.
	 */
	private int getSuccessColor() {
		return 0xff669900;
	}

	private int getFailColor() {
		return 0xffcc0000;
	}

	/**
	 * True when any affiliate in the placement's interstitial config has exactly this network
	 * name; a missing config or an empty or null affiliate list gives false.
	 */
	private boolean isOnServer(String placement, String label) {
		InterstitialConfig interstitialConfig = OnlineConfig.getInstance()
				.getInterstitialConfig(placement);
		if (interstitialConfig != null) {
			ArrayList<AffiliateInfo> adapterConfigs = interstitialConfig.getAffiliates();
			if (adapterConfigs != null && !adapterConfigs.isEmpty()) {
				for (AffiliateInfo affInfo : adapterConfigs) {
					if (affInfo.networkName.equals(label)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gets the placement's strategy from its config and searches its ready-ad map, which is keyed
	 * by each affiliate's placement key. Example: given two facebook affiliates where only the
	 * second has a ready ad in the map, the loop passes over the first and returns true on the
	 * second.
	 */
	private boolean isAdReady(String placement, String label) {
		InterstitialConfig interstitialConfig = OnlineConfig.getInstance()
				.getInterstitialConfig(placement);
		if (interstitialConfig != null) {
			RequestStrategy<BaseInterstitialAd> strategy = RequestStrategyFactory
					.getStrategy(interstitialConfig);

			Map<String, BaseInterstitialAd> readyAds = strategy.getReadyAds();
			ArrayList<AffiliateInfo> adapterConfigs = interstitialConfig
					.getAffiliates();
			if (adapterConfigs != null && !adapterConfigs.isEmpty()) {
				for (AffiliateInfo affInfo : adapterConfigs) {
					if (affInfo.networkName.equals(label)) {
						String placementKey = affInfo.getPlacementKey();
						// A key that maps to a null ad, or to an ad whose isReady() is false, does
						// not count as ready.
						if (!readyAds.isEmpty() && readyAds.containsKey(placementKey)) {
							BaseInterstitialAd ad = readyAds.get(placementKey);
							if (ad != null && ad.isReady()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks the same lookup as isAdReady, but instead of returning on the first match it sets a
	 * listener on, and shows, the ad of every matching affiliate whose ad is ready.
	 */
	private boolean showAd(final String placement, String label) {
		InterstitialConfig interstitialConfig = OnlineConfig.getInstance()
				.getInterstitialConfig(placement);
		if (interstitialConfig != null) {
			RequestStrategy<BaseInterstitialAd> strategy = RequestStrategyFactory
					.getStrategy(interstitialConfig);

			Map<String, BaseInterstitialAd> readyAds = strategy.getReadyAds();
			ArrayList<AffiliateInfo> adapterConfigs = interstitialConfig
					.getAffiliates();
			if (adapterConfigs != null && !adapterConfigs.isEmpty()) {
				for (AffiliateInfo affInfo : adapterConfigs) {
					if (affInfo.networkName.equals(label)) {
						final String placementKey = affInfo.getPlacementKey();
						if (!readyAds.isEmpty() && readyAds.containsKey(placementKey)) {
							BaseInterstitialAd ad = readyAds.get(placementKey);
							if (ad != null && ad.isReady()) {
								// The listener set here only logs each event together with the
								// placement key.
								ad.setListener(new InterstitialListener() {
									@Override
									public void onDisplayed() {
										AdLog.logInfoIfDebug("BeldedorInterstitialDebugActivity " + placementKey + " onDisplayed");
									}
									@Override
									public void onClosed() {
										AdLog.logInfoIfDebug("BeldedorInterstitialDebugActivity " + placementKey + " onClosed");
									}
									@Override
									public void onClicked() {
										AdLog.logInfoIfDebug("BeldedorInterstitialDebugActivity " + placementKey + " onClicked");
									}
								});
								ad.show();
							}
						}
					}
				}
			}
		}
		return false;
	}
}
