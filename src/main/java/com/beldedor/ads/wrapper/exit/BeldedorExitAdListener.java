package com.beldedor.ads.wrapper.exit;

/**
 * Callbacks to the app for the exit ad, forwarded by BeldedorExitWrapper.
 */
public interface BeldedorExitAdListener {

	/** 
	 * 广告展示时候回调 
     */
    public void onDisplayed();
    /**
     * 广告被点击时候回调
     */
    public void onClicked();

    /**
     * 点击更多广告时候回调
     */
    public void onClickedMore();
    /**
     * 点击取消时候回调
     */
    public void onCancel();

    /**
     * 点击退出时候回调
     */
    public void onExit();
}
