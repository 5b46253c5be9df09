/*
 * Shows the exit list dialog as a full-screen activity started by InnerListAd. onCreate finds the
 * InnerListAd through the name extra and takes its listener, ad list and bitmaps. It then builds
 * the views and list adapter, fires onDisplayed, and reports which packages were shown in which
 * order. The buttons map to the listener: more opens AppsAdsActivity and stays open, yes gives
 * onExit, and cancel, close and back give onCancel. Destroying the activity fires onClosed.
 */
package com.beldedor.ads.adapter.exit.inner.list;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldedor.ads.adapter.exit.inner.AppsAdsActivity;
import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnerListExitAdActivity extends Activity implements
        android.view.View.OnClickListener {

    private InnerListAd listAd;

    private ListView listView;
    private ImageView closeButton;

    private Button moreButton;
    private Button yesButton;
    private Button cancelButton;

    private InnerAdListener listener;
    /**
     * Starts empty so the adapter and show report still work when the InnerListAd lookup fails.
     */
    private ArrayList<InnerAdItem> adInfos = new ArrayList<InnerAdItem>();
    private boolean showMore;
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private String affJson;
    private String placement;

    /**
     * Reinflates the whole layout and builds a new adapter over the same list and bitmaps. It
     * needs listener, affJson, placement and showMore already read from the intent.
     */
    private void setupViews() {
        try {
            setContentView(AdSdkUtils.getResourceId(this, "layout", "ad_activity_exit_list"));
            closeButton = (ImageView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_close"));
            listView = (ListView) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_list"));
            moreButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_more"));
            yesButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_yes"));
            cancelButton = (Button) findViewById(AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_cancel"));
            closeButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // The adapter shares the InnerListAd's own list and bitmap map objects, not copies.
            InnerListAdapter adapter = new InnerListAdapter(InnerListExitAdActivity.this, adInfos);
            adapter.setBitmaps(bitmaps);
            adapter.setListener(listener);
            adapter.setAffJson(affJson);
            adapter.setPlacement(placement);
            listView.setAdapter(adapter);

            if (showMore) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, so the other buttons do not
                // shift.
                moreButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAdActivity layout: " + e.getMessage());
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel. The default handling then finishes the activity, which leads to
        // onClosed.
        if (listener != null) {
            listener.onCancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_more")) {
            // The exit dialog stays open under the more-apps page, so the user returns to it.
            startActivity(new Intent(InnerListExitAdActivity.this, AppsAdsActivity.class));
            if (listener != null) {
                listener.onClickMore();
            }
        } else if (v.getId() == AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_yes")) {
            if (listener != null) {
                // onExit is sent before finish, so a listener sees onExit and then onClosed.
                listener.onExit();
            }
            finish();
        } else if (v.getId() == AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_button_cancel")) {
            if (listener != null) {
                listener.onCancel();
            }
            finish();
        } else if (v.getId() == AdSdkUtils.getResourceId(this, "id", "ad_inner_exit_list_close")) {
            if (listener != null) {
                listener.onCancel();
            }
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the activity handles the configuration change itself, and the fresh
        // layout picks up resources for the new configuration.
        setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            String name = getIntent().getStringExtra("name");
            showMore = getIntent().getBooleanExtra("showMore", false);
            affJson = getIntent().getStringExtra("affJson");
            placement = getIntent().getStringExtra("placement");
            AdLog.logInfoIfDebug("退出列表广告，是否显示更多按钮：" + showMore);
            // A cleared or unknown key gives null, and the dialog still shows, but with no ads and
            // no listener.
            listAd = InnerListAd.getInstance(name);
            if (listAd != null) {
                listener = listAd.getListener();
                adInfos = listAd.getAdList();
                bitmaps = listAd.getBitmaps();
            }
            setupViews();
            if (listener != null) {
                listener.onDisplayed();
            }
            // Example: ads a then b give two entries, one with __show_pkg a and __show_order 1 and
            // one with b and 2. They are sent as the __show_offer parameter of the _NEW_INNER_SHOW
            // event.
            JSONArray array = new JSONArray();
            for (int i = 0; i < adInfos.size(); i++) {
                InnerAdItem adInfo = adInfos.get(i);
                JSONObject item = new JSONObject();
                item.put("__show_pkg", adInfo.packageName);
                item.put("__show_order", i + 1);
                array.put(item);
            }
            AdLog.logInfoIfDebug("退出列表广告，显示的广告顺序：" + array);
            Map<String, String> params = new HashMap<String, String>();
            params.put("__aff_info", affJson);
            params.put("__ad_id", placement);
            params.put("__show_offer", array.toString());
            TrackingReporter.create()
                    .setEventName("_NEW_INNER_SHOW")
                    .addParams(params)
                    .sendEventAndRetry();
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitAdActivity onCreate: " + e.getMessage());
            // A failure after onDisplayed still finishes the activity, and onDestroy then sends
            // onClosed.
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent when the activity is destroyed, after any onExit or onCancel from the button that
        // closed it.
        if (listener != null) {
            listener.onClosed();
        }
    }
}
