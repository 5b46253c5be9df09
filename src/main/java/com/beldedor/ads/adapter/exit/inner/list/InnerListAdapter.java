/*
 * Binds InnerAdItem entries to rows of the exit list. Each row shows the title, description and
 * the icon bitmap stored under the item's adId, and its action button opens the ad. The list,
 * bitmaps, listener, affiliate data and placement all come from the owning activity, and
 * setBitmaps must be called before rows are drawn.
 */
package com.beldedor.ads.adapter.exit.inner.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.request.HttpRequest;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InnerListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<InnerAdItem> adList;
    private Context context;
    private InnerAdListener listener;
    private Map<String, Bitmap> bitmaps;
    private String affJson;
    private String placement;

    /**
     * Keeps the given list without copying it, so changes to it appear after notifyDataSetChanged.
     */
    public InnerListAdapter(Context context, List<InnerAdItem> adList) {
        this.inflater = LayoutInflater.from(context);
        this.adList = adList;
        this.context = context;
    }

    public void setListener(InnerAdListener listener) {
        this.listener = listener;
    }

    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }

    public void setBitmaps(Map<String, Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    @Override
    public int getCount() {
        // The count follows the shared list's current size, including after the InnerListAd reload
        // that clears and refills it.
        return adList.size();
    }

    @Override
    public Object getItem(int position) {
        return adList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListItemViewHolder viewHolder;
        try {
            // Recycled rows carry their holder as the view tag, so the view lookups run only once
            // per inflated row.
            if (convertView != null) {
                viewHolder = (ListItemViewHolder) convertView.getTag();
            } else {
                int resId = AdSdkUtils.getResourceId(context, "layout", "ad_activity_exit_list_item");
                convertView = inflater.inflate(resId, null);
                viewHolder = new ListItemViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(AdSdkUtils.getResourceId(context, "id", "ad_inner_exit_list_item_title"));
                viewHolder.descriptionView = (TextView) convertView.findViewById(AdSdkUtils.getResourceId(context, "id", "ad_inner_exit_list_item_desc"));
                viewHolder.actionButton = (Button) convertView.findViewById(AdSdkUtils.getResourceId(context, "id", "ad_inner_exit_list_item_free"));
                viewHolder.iconView = (ImageView) convertView.findViewById(AdSdkUtils.getResourceId(context, "id", "ad_inner_exit_list_item_icon"));
                convertView.setTag(viewHolder);
            }
            final InnerAdItem adItem = adList.get(position);
            viewHolder.titleView.setText(adItem.title);
            viewHolder.descriptionView.setText(adItem.description);
            // A new click listener is set on every bind, so a recycled row's button always acts on
            // the item now at that position.
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click order: the tracking URL is hit, the ad's clickUrl opens in an app that
                    // handles ACTION_VIEW, and the listener hears onClicked. Then a
                    // _NEW_INNER_CLICK event goes out with the affiliate info, the placement under
                    // __ad_id, and the clicked package.
                    HttpRequest.sendAdClickEvent(adItem.clickTrackingUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.clickUrl));
                    context.startActivity(intent);
                    if (listener != null) {
                        listener.onClicked();
                    }
                    //被点击的广告
                    AdLog.logInfoIfDebug("退出列表广告，被点击的广告，package: " + adItem.packageName + " order: " + (position + 1));
                    // position + 1 gives the 1-based order, matching the order in the show report.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("__aff_info", affJson);
                    params.put("__ad_id", placement);
                    params.put("__click_pkg", adItem.packageName);
                    TrackingReporter.create()
                            .setEventName("_NEW_INNER_CLICK")
                            .addParams(params)
                            .sendEventAndRetry();
                }
            });
            // An adId with no entry gives null, which leaves the icon empty.
            viewHolder.iconView.setImageBitmap(bitmaps.get(adItem.adId));
        } catch (Exception e) {
            // Errors while binding are reported, and the row is returned as far as it was built.
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("InnerListExitItemAdapter getView: " + e.getMessage());
        }
        return convertView;
    }

}
