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

/**
 * Debug screen with one row per interstitial placement key from the online config. For each
 * network label, a row shows whether the SDK is present, whether the server config lists it, and
 * whether an ad is ready. Tapping a ready network shows its ad.
 */
public class BeldedorInterstitialDebugActivity extends Activity {

	private ListView listView;
	private PlacementListAdapter adapter;

	// 定时器，每3秒刷新一次页面
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			refreshList();  // 刷新列表
		}
	};

	/**
	 * Redraws the rows and schedules itself again in 3000 ms. The loop keeps running until
	 * onDestroy() removes the pending task.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();   // 刷新
		AdSdkUtils.postMainDelayed(refreshTask, 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getRequestedOrientation();

		// Forces portrait unless portrait is already requested.
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(AdSdkUtils.getResourceId(this, "layout",
				"ad_activity_interstitial_debug"));
		// 遍历插屏配置信息
		Map<String, InterstitialConfig> configs = OnlineConfig.getInstance()
				.getInterstitialConfigs();
		List<String> placements = new ArrayList<String>();
		// Without loaded configs there is nothing to list, so it shows a toast and closes. The
		// refresh loop is never started in that case.
		if (configs != null && !configs.isEmpty()) {
			// Rows follow the key order of the returned map. The list is taken once and does not
			// change while the screen is open.
			placements.addAll(configs.keySet());
			listView = (ListView) findViewById(AdSdkUtils.getResourceId(this,
					"id", "ad_interstitial_debug_listView"));

			adapter = new PlacementListAdapter(this, placements);
			listView.setAdapter(adapter);
			// Starts the 3-second refresh loop; the first call redraws at once.
			refreshList();
		} else {
			Toast.makeText(this, "配置还没有加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending refresh so the loop stops and no callback touches the list after
		// destroy.
		AdSdkUtils.removeMainCallbacks(refreshTask);
	}

	/**
	 * Adapter over the placement keys. Each row holds five network blocks, each with an SDK,
	 * server and ready mark.
	 */
	class PlacementListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> placements;

		public PlacementListAdapter(Context paramContext,
				List<String> paramList) {
			this.inflater = LayoutInflater.from(paramContext);
			this.placements = paramList;
		}

		/**
		 * Resolves resource ids by type and name through AdSdkUtils against the activity.
		 */
		private int getResourceId(String paramString1, String paramString2) {
			return AdSdkUtils.getResourceId(BeldedorInterstitialDebugActivity.this,
					paramString1, paramString2);
		}

		public String getPlacement(int paramInt) {
			return this.placements.get(paramInt);
		}

		@Override
		public int getCount() {
			return placements.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return getPlacement(paramInt);
		}

		@Override
		public long getItemId(int paramInt) {
			// Rows have no stable ids; every id is 0.
			return 0L;
		}

		@Override
		public View getView(int paramInt, View paramView,
				ViewGroup paramViewGroup) {
			ViewHolder holer;
			// Child views are looked up once per new row and cached in the view's tag. A recycled
			// view reads them back from the tag.
			if (paramView == null) {
				holer = new ViewHolder();
				paramView = inflater.inflate(
						getResourceId("layout",
								"ad_activity_interstitial_debug_item"), null);
				holer.placementText = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_placement")));
				holer.admobLayout = ((LinearLayout) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_admob")));
				holer.admobSdk = ((TextView) paramView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_admob")));
				holer.admobServer = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_admob")));
				holer.admobReady = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_admob")));
				holer.facebookLayout = ((LinearLayout) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_facebook")));
				holer.facebookSdk = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_sdk_facebook")));
				holer.facebookServer = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_facebook")));
				holer.facebookReady = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_facebook")));
				holer.innerLayout = ((LinearLayout) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_inner")));
				holer.innerSdk = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_sdk_inner")));
				holer.innerServer = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_inner")));
				holer.innerReady = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_inner")));
				holer.fbnLayout = ((LinearLayout) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_fbn")));
				holer.fbnSdk = ((TextView) paramView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_fbn")));
				holer.fbnServer = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_fbn")));
				holer.fbnReady = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_fbn")));
				holer.vungleLayout = ((LinearLayout) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_layout_vungle")));
				holer.vungleSdk = ((TextView) paramView.findViewById(getResourceId(
						"id", "ad_interstitial_debug_sdk_vungle")));
				holer.vungleServer = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_server_vungle")));
				holer.vungleReady = ((TextView) paramView
						.findViewById(getResourceId("id",
								"ad_interstitial_debug_ready_vungle")));
				paramView.setTag(holer);
			} else {
				holer = (ViewHolder) paramView.getTag();
			}
			final String placement = getPlacement(paramInt);
			// Shows the key without its first 13 characters. A key shorter than 13 characters
			// throws StringIndexOutOfBoundsException.
			holer.placementText.setText("广告位：" + placement.substring(13));

			// Each network gets three marks: SDK present, listed in the server config, and ad
			// ready. Each check runs once for the text and once for the color, and all of them run
			// again on every 3-second refresh.
			holer.admobSdk.setText(hasAdUnion(placement, "admob") ? "✔" : "✘");
			holer.admobSdk.setTextColor(hasAdUnion(placement, "admob") ? getSuccessColor() : getFailColor());
			holer.admobServer.setText(isOnServer(placement, "admob") ? "✔" : "✘");
			holer.admobServer.setTextColor(isOnServer(placement, "admob") ? getSuccessColor() : getFailColor());
			holer.admobReady.setText(isAdReady(placement, "admob") ? "✔" : "✘");
			holer.admobReady.setTextColor(isAdReady(placement, "admob") ? getSuccessColor() : getFailColor());

			holer.facebookSdk.setText(hasAdUnion(placement, "facebook") ? "✔" : "✘");
			holer.facebookSdk.setTextColor(hasAdUnion(placement, "facebook") ? getSuccessColor() : getFailColor());
			holer.facebookServer.setText(isOnServer(placement, "facebook") ? "✔" : "✘");
			holer.facebookServer.setTextColor(isOnServer(placement, "facebook") ? getSuccessColor() : getFailColor());
			holer.facebookReady.setText(isAdReady(placement, "facebook") ? "✔" : "✘");
			holer.facebookReady.setTextColor(isAdReady(placement, "facebook") ? getSuccessColor() : getFailColor());

			holer.innerSdk.setText(hasAdUnion(placement, "inner") ? "✔" : "✘");
			holer.innerSdk.setTextColor(hasAdUnion(placement, "inner") ? getSuccessColor() : getFailColor());
			holer.innerServer.setText(isOnServer(placement, "inner") ? "✔" : "✘");
			holer.innerServer.setTextColor(isOnServer(placement, "inner") ? getSuccessColor() : getFailColor());
			holer.innerReady.setText(isAdReady(placement, "inner") ? "✔" : "✘");
			holer.innerReady.setTextColor(isAdReady(placement, "inner") ? getSuccessColor() : getFailColor());

			holer.fbnSdk.setText(hasAdUnion(placement, "fbn") ? "✔" : "✘");
			holer.fbnSdk.setTextColor(hasAdUnion(placement, "fbn") ? getSuccessColor() : getFailColor());
			holer.fbnServer.setText(isOnServer(placement, "fbn") ? "✔" : "✘");
			holer.fbnServer.setTextColor(isOnServer(placement, "fbn") ? getSuccessColor() : getFailColor());
			holer.fbnReady.setText(isAdReady(placement, "fbn") ? "✔" : "✘");
			holer.fbnReady.setTextColor(isAdReady(placement, "fbn") ? getSuccessColor() : getFailColor());

			holer.vungleSdk.setText(hasAdUnion(placement, "vungle") ? "✔" : "✘");
			holer.vungleSdk.setTextColor(hasAdUnion(placement, "vungle") ? getSuccessColor() : getFailColor());
			holer.vungleServer.setText(isOnServer(placement, "vungle") ? "✔" : "✘");
			holer.vungleServer.setTextColor(isOnServer(placement, "vungle") ? getSuccessColor() : getFailColor());
			holer.vungleReady.setText(isAdReady(placement, "vungle") ? "✔" : "✘");
			holer.vungleReady.setTextColor(isAdReady(placement, "vungle") ? getSuccessColor() : getFailColor());

			// 点击展示已就绪的广告
			holer.admobLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					// Readiness is checked again at tap time, since the mark may be up to 3
					// seconds old.
					if (isAdReady(placement, "admob")) {
						showAd(placement, "admob");
					}
				}
			});
			holer.facebookLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					if (isAdReady(placement, "facebook")) {
						showAd(placement, "facebook");
					}
				}
			});
			holer.innerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					if (isAdReady(placement, "inner")) {
						showAd(placement, "inner");
					}
				}
			});
			holer.fbnLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					if (isAdReady(placement, "fbn")) {
						showAd(placement, "fbn");
					}
				}
			});
			holer.vungleLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					if (isAdReady(placement, "vungle")) {
						showAd(placement, "vungle");
					}
				}
			});
			return paramView;
		}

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
	 * Says whether the SDK for a network label is present. "inner" is always true, "fbn" uses the
	 * same check as "facebook", and an unknown label gives false. The placement argument is not
	 * used.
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
	 * Opaque ARGB colors: 0xff669900 marks a passed check and 0xffcc0000 a failed one.
	 */
	private int getSuccessColor() {
		return 0xff669900;
	}

	private int getFailColor() {
		return 0xffcc0000;
	}

	/**
	 * True when any affiliate in the placement's config has this network name. A missing config or
	 * an empty affiliate list gives false.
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
	 * True when an affiliate with this network name has an ad under its placement key in the
	 * strategy's ready-ad map, and that ad reports ready. Several affiliates may share a name; any
	 * one ready ad is enough.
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
	 * Shows every ready ad of this network in the placement, each with a listener that only logs.
	 * Returns false in every case.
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
								// Set before show() so the display callback is logged.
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
