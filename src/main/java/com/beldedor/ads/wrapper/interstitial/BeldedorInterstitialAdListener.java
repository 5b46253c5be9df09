/*
 * Callbacks an app implements to learn when an interstitial ad is displayed, clicked or closed.
 */
package com.beldedor.ads.wrapper.interstitial;

public interface BeldedorInterstitialAdListener {
	/** 
	 * 广告展示时候回调 
	 */
	public void onDisplayed();

	/** 
	 * 广告被点击时候回调 
	 */
	public void onClicked();
	
	/**
	 * 广告被关闭回调
	 */
	public void onClosed();
}
