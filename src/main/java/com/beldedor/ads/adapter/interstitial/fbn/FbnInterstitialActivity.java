/*
 * Shows a Facebook ad view full-screen. onCreate looks up the holder by the intent's key, takes
 * its listener and view, moves the view into this page's container and reports onDisplayed.
 * onDestroy detaches the view and reports onDismissed.
 */
package com.beldedor.ads.adapter.interstitial.fbn;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;
import com.facebook.ads.AdView;

/**
 * Full-screen page holding a loaded Facebook ad view and a close control. It finds its ad through
 * the "name" extra, which is the registry key from FbnInterstitialAdImpl. It closes on the close
 * control and on back.
 */
public class FbnInterstitialActivity extends Activity {
	private static final String PREFIX = "ad_fbn_interstitial";

	private FbnInterstitialAdListener listener;
	private FrameLayout container;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the status bar for the whole page before any content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			// A missing holder leaves adView null; addView below throws and the catch finishes
			// the activity.
			FbnInterstitialAdImpl adHolder = FbnInterstitialAdImpl.getInstance(getIntent().getStringExtra("name"));
			if (adHolder != null) {
				listener = adHolder.getListener();
				adView = adHolder.getAdView();
			}

			// Layout and ids are looked up by name through AdSdkUtils, so these resource names
			// must exist in the host app's resources.
			setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_interstitial_fbn"));
			container = (FrameLayout) findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_container"));
			View closeView = findViewById(AdSdkUtils.getResourceId(this, "id", PREFIX + "_close"));
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// The ad view may still sit in an earlier page; it can have one parent only.
			if (adView != null && adView.getParent() instanceof ViewGroup) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			container.addView(adView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			// Reported only after the view is attached; a failure above skips it.
			if (listener != null) {
				listener.onDisplayed();
			}
		} catch (Exception e) {
			AdLog.errorPlain(e.getMessage());
			TrackingReporter.create().reportException("FbnInterstitialActivity onCreate: " + e.getMessage());
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detach the ad view so the page is not kept alive through it.
		if (container != null && adView != null) {
			container.removeView(adView);
		}
		// Also runs after a failed onCreate that had found its holder, because finish() still
		// leads here.
		if (listener != null) {
			listener.onDismissed();
		}
	}
}
