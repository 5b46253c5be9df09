/*
 * Shows a small dialog screen whose message is the ad_close_tip string resource and whose OK
 * button finishes the activity; the layout, views and string are all resolved by name through
 * AdSdkUtils.
 */
package com.beldedor.ads.wrapper.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldedor.ads.tool.AdSdkUtils;

public class BeldedorInterstitialDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_dialog"));

		((TextView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_dialog_msg"))).setText(getString(AdSdkUtils.getResourceId(this, "string", "ad_close_tip")));
		findViewById(AdSdkUtils.getResourceId(this, "id", "ad_dialog_ok")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
