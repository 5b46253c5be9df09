/*
 * Shows one of the SDK's own posters full-screen. onCreate reads the holder key, auto-close time,
 * label and placement from the intent. It takes the chosen ad and its two bitmaps from the holder,
 * builds the views, reports onDisplayed and sends the show event. A poster tap sends click
 * tracking and the click event, then opens the ad link. The close control, back or the timer
 * finish the page, and onDestroy cancels the timer and reports onClosed.
 */
package com.beldedor.ads.adapter.interstitial.inner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.request.HttpRequest;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen interstitial poster with a close control. It finds its ad through the "name" extra,
 * which is the registry key from InnerInterstitialAdImpl. It closes on the close control, on back,
 * and after "endTime" seconds when that is positive.
 */
public class InnerInterstitialActivity extends Activity implements View.OnClickListener {
	private static final String PREFIX = "ad_inner_interstitial";

	private InnerInterstitialAdImpl adHolder;
	private InnerInterstitialListener listener;
	private InnerAdItem adInfo;

	private ImageView imageView;
	private View closeView;

	private String label;
	private String placement;

	// 自动关闭
	private Runnable autoCloseTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			String name = getIntent().getStringExtra("name");
			// 0 when the extra is absent, which turns auto-close off.
			long endTime = getIntent().getLongExtra("endTime", 0);
			label = getIntent().getStringExtra("label");
			placement = getIntent().getStringExtra("placement");

			// A missing holder leaves adInfo null; the dereference below throws and the catch
			// finishes the activity.
			adHolder = InnerInterstitialAdImpl.getInstance(name);
			if (adHolder != null) {
				listener = adHolder.getListener();
				adInfo = adHolder.getAdInfo();
			}
			initViews();

			if (listener != null) {
				listener.onDisplayed();
			}

			if (endTime > 0) {
				AdLog.logInfoIfDebug("插屏大图广告，" + endTime + "秒后自动关闭");
				// endTime is in seconds: 5 posts the close 5000 ms later.
				AdSdkUtils.postMainDelayed(autoCloseTask, endTime * 1000);
			}

			// The show event lists a single offer: this ad's package at order 1.
			JSONArray offerArray = new JSONArray();
			JSONObject item = new JSONObject();
			item.put("__show_pkg", adInfo.packageName);
			item.put("__show_order", 1);
			offerArray.put(item);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("__aff_info", label);
			params.put("__ad_id", placement);
			params.put("__show_offer", offerArray.toString());
			// label and placement go out as __aff_info and __ad_id on both the show and click
			// events, carrying whatever the holder's setters were given.
			TrackingReporter.create()
				.setEventName("_NEW_INNER_SHOW")
				.addParams(params)
				.sendEventAndRetry();
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerInterstitialActivity onCreate: " + e.getMessage());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a pending auto-close so it does not run for a page that is already gone, e.g.
		// after the close control was used before the timer.
		AdSdkUtils.removeMainCallbacks(autoCloseTask);
		if (listener != null) {
			// Also runs after a failed onCreate that had found its holder, because finish() still
			// leads here.
			listener.onClosed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only when the manifest declares that the page handles the change
		// itself; otherwise the page is recreated through onCreate.
		super.onConfigurationChanged(newConfig);
		// Rebuilding the layout picks the poster for the new orientation.
		initViews();
	}

	/**
	 * Runs again on each configuration change, so it rebinds the click listeners and sets both
	 * views anew; a failure here finishes the page.
	 */
	private void initViews() {
		try {
			setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_interstitial_inner"));
			imageView = (ImageView) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_image"));
			closeView = findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_close"));

			imageView.setOnClickListener(this);
			closeView.setOnClickListener(this);

			// 按屏幕方向设置大图
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				imageView.setImageBitmap(adHolder.getHorizontalBitmap());
			} else {
				imageView.setImageBitmap(adHolder.getVerticalBitmap());
			}
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("InnerInterstitialActivity layout: " + e.getMessage());
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Ids are resolved by name on every click, the same way initViews found the views.
		if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_image")) {
			try {
				// The click tracking is sent before the ad link is opened.
				HttpRequest.sendAdClickEvent(adInfo.clickTrackingUrl);

				if (listener != null) {
					listener.onClicked();
				}

				// 统计
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("__aff_info", label);
				params.put("__ad_id", placement);
				params.put("__click_pkg", adInfo.packageName);
				TrackingReporter.create().setEventName("_NEW_INNER_CLICK")
					.addParams(params)
					.sendEventAndRetry();

				// 打开广告链接; the click is counted above even if no app can open it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(adInfo.clickUrl));
				startActivity(intent);
			} catch (Exception e) {
				AdLog.errorPlain(e.getMessage());
				TrackingReporter.create().reportException("InnerInterstitialActivity onClick: " + e.getMessage());
			}
		} else if (viewId == AdSdkUtils.getResourceId(this, "id", PREFIX + "_close")) {
			finish();
		}
	}
}
