/*
 * Maps an adapter type name to one of the two exit adapters and returns the shared instance of the
 * matching class, so repeated calls for one type hand back the same object.
 */
package com.beldedor.ads.adapter.exit;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.exit.impl.ExitAdapter;
import com.beldedor.ads.adapter.exit.impl.ListExitAdapter;
import com.beldedor.ads.adapter.exit.impl.SingleExitAdapter;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdNetwork;

public class ExitAdFactory extends AdAdapterFactory {

    /**
     * An unknown name gives null, and a null type throws on equals. The context is not used.
     */
    public ExitAdapter selectAdapter(Context context, String type) {
        if (type.equals(AdNetwork.EXIT_INNER_SINGLE.getName())) {
            return SingleExitAdapter.getInstance();
        } else if (type.equals(AdNetwork.EXIT_INNER_LIST.getName())) {
            return ListExitAdapter.getInstance();
        }
        return null;
    }

    @Override
    public BaseAdAdapter createAdapter(Context context, String adName) {
        return selectAdapter(context, adName);
    }
}
