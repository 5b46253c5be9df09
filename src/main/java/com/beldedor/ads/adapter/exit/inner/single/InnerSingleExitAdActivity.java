/*
 * Full-screen activity that shows an InnerSingleExitAd's poster, found through the "name" extra,
 * with buttons for more apps, confirming the exit and cancelling. onCreate reads the extras, takes
 * the listener and ad item from the holder, builds the views and sends a show event. Any failure
 * finishes the activity. User actions go to the holder's listener: a tap on the image opens the
 * ad's URL and sends a click event, and yes and cancel close the screen. When a listener is set,
 * onDestroy reports closed. initViews also runs on configuration changes the activity handles
 * itself, so the poster follows the new orientation.
 */
package com.beldedor.ads.adapter.exit.inner.single;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.beldedor.ads.adapter.exit.inner.AppsAdsActivity;
import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.request.HttpRequest;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnerSingleExitAdActivity extends Activity implements View.OnClickListener {
	/**
	 * Every view id is this prefix plus a suffix, resolved by name at runtime through
	 * AdSdkUtils.getResourceId.
	 */
	private static final String PREFIX = "ad_inner_exit_single";
	
	private InnerSingleExitAd adHolder;
	private InnerAdListener listener;
	private InnerAdItem adInfo;
	
	private ImageView imageView;
	private Button moreButton,
			yesButton,
			cancelButton;
	
	private boolean showMore;
	private String affJson;
	private String placement;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before initViews calls setContentView, so the poster covers the status bar area.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			String name = getIntent().getStringExtra("name");
			showMore = getIntent().getBooleanExtra("showMore", false);
			affJson = getIntent().getStringExtra("affJson");
			placement = getIntent().getStringExtra("placement");
			AdLog.logInfoIfDebug("退出大图广告，是否显示更多按钮：" + showMore);
			
			// If this is null, listener and adInfo stay null. initViews then fails on adHolder and
			// finishes the activity, and the adInfo access below throws into the catch.
			adHolder = InnerSingleExitAd.getInstance(name);
			if (adHolder != null) {
				listener  = adHolder.getListener();
				adInfo = adHolder.getAdInfo();
			}
			initViews();
			
			if (listener != null) {
				// Reported before the show event is built, so the listener hears of the display
				// even if building the event fails.
				listener.onDisplayed();
			}
			
			// The show event carries a single offer: the ad's package at position 1.
			JSONArray offerArray = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("__show_pkg", adInfo.packageName);
			item.put("__show_order", 1);
			offerArray.put(item);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("__aff_info", affJson);
			params.put("__ad_id", placement);
			params.put("__show_offer", offerArray.toString());
			TrackingReporter.create()
				.setEventName("_NEW_INNER_SHOW")
				.addParams(params)
				.sendEventAndRetry();
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAdActivity onCreate: " + e.getMessage());
			// Any failure while reading extras, building views or sending the event closes the
			// screen instead of leaving it blank.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every way out, so yes, cancel and back each produce their own event followed by
		// onClosed.
		if (listener != null) {
			listener.onClosed();
		}
	}

	@Override
	public void onBackPressed() {
		// Back counts as cancel; super then finishes the activity, and onDestroy adds onClosed.
		if (listener != null) {
			listener.onCancel();
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the whole layout, which needs the listeners rebound and the poster chosen
		// again for the new orientation.
		initViews();
	}

	private void initViews() {
		try {
			// The layout is also found by name, so the host app supplies ad_activity_exit_single
			// and the prefixed ids.
			setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_exit_single"));
			imageView = (ImageView) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_image"));
			moreButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_more"));
			yesButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_yes"));
			cancelButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_cancel"));

			imageView.setOnClickListener(this);
			moreButton.setOnClickListener(this);
			yesButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

			// 设置大图广告
			if (DefaultConfigAsset.getScreenOrientation(this).equals("l")) {
				// An orientation of "l" shows the horizontal poster; every other value shows the
				// vertical one.
				imageView.setImageBitmap(adHolder.getHorizontalBitmap());
			} else {
				imageView.setImageBitmap(adHolder.getVerticalBitmap());
			}

			// 更多应用按钮
			if (showMore) {
				moreButton.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's space, so the other buttons keep
				// their places.
				moreButton.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerSingleExitAdActivity layout: " + e.getMessage());
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and compared in turn; a view matching none does
		// nothing.
		int viewId = v.getId();
		if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_image")) {
			// Click tracking is sent before the browser intent, so it goes out even if opening the
			// URL fails.
			HttpRequest.sendAdClickEvent(adInfo.clickTrackingUrl);

			// 打开广告链接
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(adInfo.clickUrl));
            startActivity(intent);
			if (listener != null) {
				listener.onClicked();
			}
			
			// 统计
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("__aff_info", affJson);
			params.put("__ad_id", placement);
			params.put("__click_pkg", adInfo.packageName);
			TrackingReporter.create().setEventName("_NEW_INNER_CLICK")
				.addParams(params)
				.sendEventAndRetry();
		} else if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_more")) {
			// 跳转到更多应用列表
			Intent intent = new Intent(this, AppsAdsActivity.class);
			// This screen stays open underneath the list.
			startActivity(intent);
			if (listener != null) {
				listener.onClickMore();
			}
		} else if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_yes")) {
			if (listener != null) {
				// Exit is reported before finish; onDestroy then adds onClosed.
				listener.onExit();
			}
			finish();
		} else if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_button_cancel")) {
			if (listener != null) {
				listener.onCancel();
			}
			finish();
		}
	}
}
