/*
 * Adapts the in-house InnerInterstitialAdImpl to the common interstitial interface. On the first
 * load it creates the implementation and copies endTime, label and placement into it. Each load
 * binds a new listener that forwards load results to the LoadCallback and display, click and close
 * to the InterstitialListener. Readiness comes from the implementation's isLoaded.
 */
package com.beldedor.ads.adapter.interstitial.base;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.interstitial.inner.InnerInterstitialAdImpl;
import com.beldedor.ads.adapter.interstitial.inner.InnerInterstitialListener;
import com.beldedor.ads.adapter.model.AdNetwork;

public class InnerInterstitialAd extends BaseInterstitialAd {
    private InnerInterstitialAdImpl innerAd;

    @Override
    public boolean isReady() {
        return !(innerAd == null || !innerAd.isLoaded());
    }

    @Override
    public void show() {
        if (isReady()) {
            innerAd.show();
        }
    }

    @Override
    public void destroy() {
        if (innerAd != null) {
            innerAd.destroy();
        }
    }

    @Override
    public String getType() {
        return AdNetwork.INNER.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        if (innerAd == null) {
        	innerAd = new InnerInterstitialAdImpl(BeldedorAdsSdk.getContext());
        	// These values are copied only when the implementation is created; later setAffInfo or
        	// setPlacement calls do not reach it.
        	innerAd.setEndTime(affInfo.endTime);
        	// Uses the placement given through setPlacement, not affInfo.placement as the other
        	// adapters do.
        	innerAd.setPlacement(placement);
        	innerAd.setLabel(affInfo.label);
        }

        // Replaced on each load so results go to the latest callback.
        InnerInterstitialListener adListener = new InnerInterstitialListener() {
			@Override
			public void onDisplayed() {
				if (listener != null) {
		            listener.onDisplayed();
		        }
			}
			
			@Override
			public void onLoadFailed(int errorCode) {
				if (callback != null) {
		            callback.onError(errorCode);
		        }
			}

			@Override
			public void onLoaded() {
				// Starts the validity window used by isValid.
				lastLoadTime = System.currentTimeMillis();
				if (callback != null) {
		            callback.onLoaded();
		        }
			}

			@Override
			public void onClicked() {
				if (listener != null) {
		            listener.onClicked();
		        }
			}

			@Override
			public void onClosed() {
				if (listener != null) {
		            listener.onClosed();
		        }
			}
        };
        innerAd.setListener(adListener);
        innerAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
