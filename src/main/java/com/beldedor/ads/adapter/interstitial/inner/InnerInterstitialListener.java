/*
 * Callbacks the own-poster holder fires on load and its activity fires on show, click and close.
 */
package com.beldedor.ads.adapter.interstitial.inner;

/**
 * Events of the SDK's own full-screen interstitial ad.
 */
public interface InnerInterstitialListener {
	void onDisplayed(); // 展示
	void onLoadFailed(int errorCode); // 加载失败
	void onLoaded(); // 加载成功
	void onClicked(); // 点击
	void onClosed(); // 关闭
}
