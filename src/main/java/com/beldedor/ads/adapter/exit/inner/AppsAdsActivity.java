/*
 * Shows a page of more apps in a WebView, held in portrait. onCreate inflates the layout by
 * resource name, sets the title and close button, enables JavaScript, and loads the configured URL
 * with tracking parameters appended. A WebViewClient keeps ordinary links inside the WebView and
 * sends store links to a store app when one exists, otherwise to the store web page. It shows a
 * progress dialog while each page loads. Any error during setup is logged and reported, and the
 * activity closes.
 */
package com.beldedor.ads.adapter.exit.inner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;
import com.beldedor.ads.tool.http.UrlParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Page listing more apps, opened by the exit list's more button. It shows a web page built from
 * the configured more-apps URL.
 */
public class AppsAdsActivity extends Activity {

    ImageView closeButton;
    TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Views are looked up by resource name through AdSdkUtils, so the layout must define
            // these ids. If a view is absent, its field stays null and the later setText or
            // setOnClickListener throws into the catch below.
            setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_apps_ads"));
            @SuppressWarnings("deprecation")
            final ProgressDialog progressDialog = new ProgressDialog(this);
            WebView webView = (WebView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_apps_ads_webview"));
            closeButton = (ImageView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_apps_ads_close"));
            titleView = (TextView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_apps_ads_title"));
            String ad_apps_title = getResources().getString(AdSdkUtils.getResourceId(this, "string", "ad_apps_title"));
            // The configured more-apps title is used, falling back to the bundled string when it
            // is empty.
            String title = TextUtils.isEmpty(AdConfig.getInstance().getMoreAppsTitle())
                    ? ad_apps_title : AdConfig.getInstance().getMoreAppsTitle();
            titleView.setText(title);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new ActivityJsInterface(), "activity");
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The dialog is dismissed when each page finishes, and the same dialog is
                    // shown again on the next navigation.
                    progressDialog.dismiss();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressDialog.show();
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    if (url.startsWith("market:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            view.loadUrl("https://play.google.com/store/apps/" + url.substring(9));
                        }
                    } else {
                        // Every other link stays in this WebView instead of leaving for a browser.
                        view.loadUrl(url);
                    }
                    // Returning true tells the WebView the URL was handled, in both branches.
                    return true;
                }
            });
            // Common tracking parameters and the config version are added to the more-apps URL as
            // query parameters.
            Map<String, String> params = new HashMap<String, String>();
            params.putAll(TrackingReporter.commonParams);
            params.put("__config_ver", AdConfig.getInstance().getConfigVersion());
            String url = new UrlParams().addParams(params).buildUrl(AdConfig.getInstance().getMoreAppsUrl());
            webView.loadUrl(url);
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("AppsAdsActivity onCreate: " + e.getMessage());
            finish();
        }
    }

    // Registered with the page as "activity"; exposes no methods.
    private final class ActivityJsInterface {
    }
}
