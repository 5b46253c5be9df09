package com.beldedor.ads.adapter.interstitial;

/**
 * 全屏插屏广告回调
 */
public interface InterstitialListener {
	void onDisplayed(); // 展示
	void onClicked(); // 点击
	void onClosed(); // 关闭
}
