/*
 * Callbacks the Facebook interstitial holder and its activity fire, from the load result to
 * dismiss.
 */
package com.beldedor.ads.adapter.interstitial.fbn;

/**
 * Events of a Facebook ad view shown full-screen as an interstitial.
 */
public interface FbnInterstitialAdListener {
	void onError(int errorCode); // 加载失败，Facebook的错误码
	void onLoaded(); // 加载成功
	void onClicked(); // 点击
	void onDisplayed(); // 展示
	void onDismissed(); // 关闭
}
