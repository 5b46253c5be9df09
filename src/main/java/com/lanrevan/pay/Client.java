/*
 * Sets up the payment client in process-wide static state and keeps it for later calls. init
 * checks its arguments, reads device details, and loads the product config, either from
 * LanreVan.ref through loadRefFile or from an earlier setRefInfo call. It then hands off to
 * initClientData, which contacts the server on a worker thread and reports back through the
 * BlueInitCallback. The return value of init covers only the local steps; the server outcome
 * arrives later and sets the flag that isInitOk reads. exit clears the config and data so the next
 * init starts over.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Log;

import com.lanrevan.common.log.DebugLog;
import com.lanrevan.util.common.UidHelper;
import com.lanrevan.common.util.PayUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.BankChargeInfo;
import com.lanrevan.data.BlueWallet;
import com.lanrevan.data.Config;
import com.lanrevan.data.DcbInfo;
import com.lanrevan.data.PaymentConfig;
import com.lanrevan.data.PriceNode;
import com.lanrevan.interfaceClass.BlueInitCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class Client {
	public static boolean IS_DEBUG = false;
	public static final String TAG = "LanreVan";
	/**
	 * Filled by init from UidHelper and stays null until init has run.
	 */
	private static String uid;
	private static String msNum = "";

	public static final int C_USER_CANCEL = 603;

	public static int CONTRY_CODE = 0;
	public static int m_iOperatorId = 0;
	public static int m_iOperatorId1 = 0;//operator for SIM CARD One,
	public static int m_iOperatorId2 = 0;//operator for SIM CARD two,
	public static String m_iIMSI = null;
	public static String m_iIMSI1 = null;
	public static String m_iIMSI2 = null;
	public static String m_iIMEI = null;
	public static String m_Model = null;
	public static String ApplicationName = null;
	public static String m_iWifiType = "unknow";
	public static String dayLimit = "";

	public static HashMap<String, PriceNode> m_hashChargeList = null;
	public static HashMap<String, PriceNode> m_hashChargeList1 = null;// price list for Sim Card 1.
	public static HashMap<String, PriceNode> m_hashChargeList2 = null;// price list for Sim Card 2.
	public static List<Integer> m_hashPriceList = null;
	public static HashMap<String, String> m_hashTRFPriceList = null;
	public static List<Integer> m_uploadErrorCode = null;

	public static HashMap<String, String> m_closedList = null;
	public static LinkedHashMap<String, String> m_hashProductList = null;
	public static String[] productNameList = null;
	
	public static BankChargeInfo m_BankChargeInfo = null;
	public static DcbInfo m_DcbInfo = null;
	public static BlueWallet m_BlueWallet = null;
	public static String lan;
	public static String scheme;
	public static String telcoName;
	public static String telcoName1;// telco name of sim 1
	public static String telcoName2;// telco name of sim 2
	public static int coca = 0;

	/**
	 * loadRefFile and both setRefInfo overloads build this only while it is null, and exit resets
	 * it, so one config serves until exit.
	 */
	private static PaymentConfig refConfig = null;
	/**
	 * Decrypted key passed to initPay. setRefInfo does not check it for null, which is why
	 * getEncrypt maps null to an empty string.
	 */
	private static String encryptKey = "";
	/**
	 * True once setRefInfo has supplied the config; loadRefFile then returns true without reading
	 * the file.
	 */
	private static boolean refSet = false;
	/**
	 * Set to true only by the worker thread in initClientData after a successful handshake. It is
	 * cleared by exit or by an exception in init.
	 */
	private static boolean initOk = false;
	
	/**
	 * Returns true once the config is loaded and the server handshake has been started, not once
	 * it has finished. It returns false when the config is missing or unreadable or an exception
	 * occurs, and the callback then gets "404" at once. Null arguments are reported and then
	 * rejected with IllegalArgumentException.
	 */
	public static boolean init(final Activity mActivity, final BlueInitCallback callback) {
		if (mActivity == null || callback == null) {
			PayUtils.reportError(mActivity, PayUtils.getTimestamp(), "LanreVan init error|Reason:Activit or callback is null", Client.m_iIMSI, 14);
			throw new IllegalArgumentException("Activit or callback can not be null");
		}
		
		boolean isInitOk = false; 
		
		DebugLog.info("||---- LanreVan init() ---- Start ----||");
		lan = PayUtils.getLanguage(mActivity);
		DebugLog.info(lan);
		
		try {
			uid = UidHelper.getUid(mActivity);
			m_Model = android.os.Build.MODEL;
			ApplicationName = PayUtils.getApplicationName(mActivity);
			IS_DEBUG = PayUtils.isDebug();
			// A missing READ_PHONE_STATE is only logged and reported, and init carries on to the
			// IMSI and IMEI lookups below.
			if (!PayUtils.hasPermission(mActivity, android.Manifest.permission.READ_PHONE_STATE)) {
				Log.e(TAG, "READ_PHONE_STATE have not granted,Please authorize read phone state permission and try again.");
				String errorMessage = "LanreVan init error|Phone Model:" + m_Model+ "|Reason:READ_PHONE_STATE have not granted";
				PayUtils.reportError(mActivity, PayUtils.getTimestamp(), errorMessage, "", 14);
			}
			BlueManager.init(mActivity);
			if (loadRefFile(mActivity, "LanreVan.ref")) {
				// Get the IMSI
				m_iIMSI1 = PayUtils.getImsi(mActivity);
				m_iIMSI = m_iIMSI1; // default use SIM 1.
				
				// Get the IMEI
				m_iIMEI = PayUtils.getImei(mActivity);
				DebugLog.info("imsi:" + m_iIMSI + "  imei:" + m_iIMEI);

				// IMSI for init
				if (m_iIMSI == null || m_iIMSI.trim().length() < 5) {
					m_iIMSI = "0000000000";
				}
				
				// Reset to 0 on every init. No code in this class assigns it anywhere else.
				m_iOperatorId = 0; // default is 0
				
				// network type
				m_iWifiType = PayUtils.getNetworkType(mActivity);

				DebugLog.info("productId="+refConfig.getProductId()+", promotionId="+refConfig.getPromotionId()+
						"operatorId="+m_iOperatorId+"IMSI= "+m_iIMSI);
				DebugLog.info(" start ------ get the operator and other paramter! ----||");
				// Returns at once; the server result reaches callback later, from the worker
				// thread.
				initClientData(mActivity, callback);
				
				// Log information for debug
				DebugLog.info(" End ------ get the operator and other paramter! ----||");
				DebugLog.info("||---- LanreVan init() ---- End ----||");
				isInitOk = true;
			} else {
				PayUtils.showMessage(mActivity, "Have no LanreVan.ref or ref file configure error");
				DebugLog.info("||---- LanreVan init() --Error-- End ----||");
				if (callback != null){
					callback.initComplete("404", "miss file LanreVan.ref");					
				}
			}
	
		} catch (Exception e) {
			// Clears the flag even if an earlier handshake succeeded, so isInitOk() reads false
			// after a failed retry.
			initOk = false;
			StackTraceElement[] traces = e.getStackTrace();
			StringBuilder traceCache = new StringBuilder();
			for (StackTraceElement error : traces) {
				traceCache.append(error.toString() + "\n");
			}
			String errorMessage = "LanreVan init error|Phone Model:" + m_Model
					+ "|Reason:" + traceCache.toString();
			PayUtils.reportError(mActivity, PayUtils.getTimestamp(), errorMessage, m_iIMSI, 14);
			if (callback != null){
				callback.initComplete("404", "init()---" + e.getMessage());
			}
			DebugLog.info("||---- LanreVan init() ---- End ----||");
		}
		
		return isInitOk;
	}
	
	/**
	 * Returns true when the config is available and its key decrypts. A parse error, read error,
	 * other exception or null decrypted key gives false. The config object is built only once, so
	 * a later call reuses it and only decrypts the key again.
	 */
	private static boolean loadRefFile(Activity ctx, String fileName){
		boolean succeed = false;
		
		if(refSet){
			succeed = true;
		}else{
			if (m_hashProductList == null) {
				m_hashProductList = new LinkedHashMap<String, String>();
			}
			try {
				if (refConfig == null){
					refConfig = new PaymentConfig(ctx, fileName);
				}
				encryptKey = PayUtils.decrypt(refConfig.getEncryptionKey(), "YOUR_DECRYPTION_KEY");
				if (encryptKey == null) {
					return succeed;// return false - Decryption ref file error
				}

			} catch (XmlPullParserException e) {
				DebugLog.error("Ill-formatted " + fileName + " file");
				return succeed;
			} catch (IOException e) {
				DebugLog.error("Unable to read " + fileName + " file");
				return succeed;
			} catch (Exception e) {
				DebugLog.error(e.toString());
				return succeed;
			}
						
			// productNameList holds every product key except "LanreVan", in insertion order. For
			// example, keys {LanreVan, a, b} give an array of length 2 holding a and b. The array
			// is allocated only while it is null.
			if(m_hashProductList.size() > 1){
				int i = 0;
				if (productNameList == null) {
					productNameList = new String[m_hashProductList.size() - 1];
				}
				for (String name : m_hashProductList.keySet()) {
					if (!name.equals("LanreVan")) {
						productNameList[i] = name;
						i = i + 1;
					}
				}
			}
			succeed = true;
		}
		
		return succeed;
	}
	
	/**
	 * Set ref info.
	 */
	@Deprecated
	public static void setRefInfo(String _language,
                                  String _ekKey,
                                  int _productId,
                                  String _promotionId,
                                  ArrayList<PriceNode> nodeList){
		
		// A second call keeps the first language, product and promotion ids, because the config is
		// built only while null, but its key replaces encryptKey. _language is trimmed, so it must
		// be non-null when no config exists yet.
		if (refConfig == null) {
			refConfig = new PaymentConfig(_language.trim(), _productId, _promotionId);
		}
		
		encryptKey = PayUtils.decrypt(_ekKey, "YOUR_DECRYPTION_KEY");
		if (m_hashProductList == null) {
			m_hashProductList = new LinkedHashMap<String, String>();
		}
		
		// nodeList must be non-null. Its entries are added to any product list left by an earlier
		// call rather than replacing it.
		for (int i = 0; i < nodeList.size(); i++) {
			PriceNode priceNode = nodeList.get(i);
			m_hashProductList.put(priceNode.getPriceTipKey(), priceNode.getPrice());
			// The first default node's tip key is stored under "LanreVan", and later defaults never
			// replace it. A repeated tip key overwrites its price but keeps its original position.
			if (priceNode.isDefault() && m_hashProductList.get("LanreVan") == null) {
				m_hashProductList.put("LanreVan", priceNode.getPriceTipKey());
			}
		}

		if(m_hashProductList.size() > 1){
			int i = 0;
			// Unlike loadRefFile, this resizes the array when the key count changes; for example,
			// four keys including "LanreVan" need length three.
			if (productNameList == null || productNameList.length != m_hashProductList.size() - 1) {
				productNameList = new String[m_hashProductList.size() - 1];
			}
			for (String name : m_hashProductList.keySet()) {
				if (!name.equals("LanreVan")) {
					productNameList[i] = name;
					i = i + 1;
				}
			}
		}
		
		// From here on init() takes the config as given and never reads LanreVan.ref.
		refSet = true;
	}
	
	/**
	 * Set ref info.
	 **/
	public static void setRefInfo(String _language, String _ekKey, int _productId, String _promotionId){
		
		// As in the other overload, an existing config is kept and only the key is replaced.
		if (refConfig == null) {
			refConfig = new PaymentConfig(_language.trim(), _productId, _promotionId);
		}
		
		encryptKey = PayUtils.decrypt(_ekKey, "YOUR_DECRYPTION_KEY");
		
		// Marks the config as supplied so init() skips LanreVan.ref. This overload builds no
		// product list.
		refSet = true;
	}
	
	/**
	 * Detaches the pay callback and drops the charge, price and product data and the ref config,
	 * so a later init() reads LanreVan.ref unless setRefInfo is called again. isInitOk() stays
	 * false until a later server init succeeds.
	 */
	public static void exit(){
		BlueManager.setPayCallback(null);
		m_BankChargeInfo = null;
		m_hashChargeList = null;
		m_hashPriceList = null;
		m_hashProductList = null;
		productNameList = null;
		m_hashTRFPriceList = null;
		refConfig = null;
		refSet = false;
		initOk = false;
	}

	/**
	 * Calls made outside an IPC transaction, or from this same process, pass without a check.
	 * Otherwise the result is whether the calling process holds the permission.
	 */
	boolean checkCallerPermission(Context context, String permission, String msg) {
		final int pid = Binder.getCallingPid();
		if (pid == android.os.Process.myPid()) {
			return true;
		}

		if (context.checkCallingPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a new thread on every call. Calling init twice therefore runs two handshakes that
	 * both write initOk and both call back.
	 */
	public static void initClientData(final Activity mActivity, final BlueInitCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// step1: check the phone local in which country??
					int netMode = 0;
					String initResultState = "";
					String initResultDesc = "";
					
					DebugLog.info("step1:  check the phone local in which country!");
					
					// Tries network modes 0 to 3 in order and stops at the first "200". For
					// example, if mode 2 succeeds, modes 0 and 1 were tried first and 2 is logged.
					// When all four fail, the callback gets the result of mode 3.
					for (int k = 0; k < 4; k++) {
						netMode = k;
						// A null result from initPay would throw at equals and end in the catch
						// branch below with "404".
						initResultState = ClientHelper.initPay(mActivity, m_iIMSI, m_iIMEI, lan, refConfig.getPromotionId(), encryptKey, netMode);
						if(initResultState.equals(LoginResult.LOGIN_SUCCESS)){
							// The URLs are stored only after a successful handshake.
							BlueManager.setUrls(mActivity, BlueManager.statUrl, BlueManager.apiUrl);
							initResultDesc = "initPay succuess";
							initOk = true;
							break;
						}else{
							initResultDesc = "initPay failed";
						}
					}
					// reported as 0 when every attempt failed
					if (!initResultState.equals(LoginResult.LOGIN_SUCCESS)) {
						netMode = 0;
					}
					
					DebugLog.info("step2:  check the network and use which state === " + netMode);
					
					if(initOk){
						DebugLog.info("step2:  check ok !");
					}else{
						DebugLog.info("step2:  check failed !");
					}
					
					if (mActivity == null) {
						return;
					}
					
					// Copied into final locals so the UI-thread Runnable can capture them.
					final String resultState = initResultState;
					final String resultDesc = initResultDesc;
					
					// The normal result is delivered on the UI thread. The catch branch below
					// calls the callback directly on this worker thread instead.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback!=null){
								callback.initComplete(resultState, resultDesc);								
							}
						}
					});

				} catch (final Exception e) {
					StackTraceElement[] traces = e.getStackTrace();
					StringBuilder traceCache = new StringBuilder();
					for (StackTraceElement error : traces) {
						traceCache.append(error.toString() + "\n");
					}
					String errorMessage = "LanreVan init error|Phone Model:" + m_Model + "|Reason:" + traceCache.toString();
					PayUtils.reportError(mActivity, PayUtils.getTimestamp(), errorMessage, m_iIMSI, 14);
					DebugLog.error("final !!!! :  ERROR!! " + e.getMessage());
					if (callback != null){
						callback.initComplete("404", "final !!!! :  ERROR!! " + e.getMessage());
					}
					return;
				}

					// Reached after a normal result, but not after the exception branch or a null
					// mActivity, since both return first. Exceptions thrown here are dropped.
					try {
						PayUtils.afterInit(mActivity);
					} catch (Exception e) { }
			}
		}).start();
	}

	public static int getOperator() {
		return m_iOperatorId;
	}

	public static String getUid() {
		return uid;
	}
	
	public static String getIMEI() {
		return m_iIMEI;
	}
	
	public static String getIMSI() {
		return m_iIMSI;
	}
	
	public static String getEncrypt(){
		// Never returns null; a failed decryption shows as an empty string.
		return encryptKey == null ? "" : encryptKey;
	}
	
	/**
	 * Without a config these getters fall back to product 0, Config.ERROR_C_LanreVan_PromotionID
	 * and "en".
	 */
	public static int getProductId(){
		return refConfig == null ? 0 : refConfig.getProductId();
	}
	
	public static String getPromotionId(){
		return refConfig == null ? Config.ERROR_C_LanreVan_PromotionID : refConfig.getPromotionId();
	}
	
	public static String getLocalLan(){
		return refConfig == null ? "en" : refConfig.getLanguage();
	}

	public static String phoneNum() {
		return msNum;
	}

	public static void setMsNum(String num) {
		Client.msNum = num;
	}

	/**
	 * Package-private. True only after a worker thread's handshake succeeded and before exit or a
	 * failed init clears it.
	 */
	static boolean isInitOk() {
		return initOk;
	}
}
