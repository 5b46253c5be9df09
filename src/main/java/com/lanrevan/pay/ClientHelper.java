package com.lanrevan.pay;

import android.app.Activity;

import com.lanrevan.common.log.DebugLog;
import com.lanrevan.common.util.PayUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.bag.RecListBag;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.DcbInfo;
import com.lanrevan.data.PriceNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init against the pay server.
 */
public class ClientHelper {

	/**
	 * Posts the device and ref values to ApiUrls.getConfigUrl() and returns the answer's status.
	 * On "200" the answer's URLs go to BlueManager, its price list to Client.m_hashChargeList
	 * (keyed by price), its TRF price list (a TRF price to a charge-list key) to
	 * Client.m_hashTRFPriceList and its DCB info to Client.m_DcbInfo. A server that cannot be
	 * reached or answers other than HTTP 200 or with no readable answer gives
	 * LoginResult.LOGIN_FAIL.
	 */
	public static String initPay(Activity activity, String imsi, String imei, String lan, String promotionId, String key, int netMode) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("imsi", imsi);
		params.put("imei", imei);
		params.put("lan", lan);
		params.put("productId", String.valueOf(Client.getProductId()));
		params.put("promotionId", promotionId);
		params.put("key", key);
		params.put("netMode", String.valueOf(netMode));
		params.put("uid", Client.getUid());
		params.put("model", Client.m_Model);
		params.put("pkg", activity.getPackageName());
		
		try {
			String answer = PayUtils.httpPost(ApiUrls.getConfigUrl(), params);
			if (answer == null) {
				DebugLog.error("initPay netMode=" + netMode + ": no answer");
				return LoginResult.LOGIN_FAIL;
			}
			JSONObject json = new JSONObject(answer);
			String status = json.optString("status", LoginResult.LOGIN_FAIL);
			DebugLog.info("initPay netMode=" + netMode + ": status " + status);
			if (!LoginResult.LOGIN_SUCCESS.equals(status)) {
				return status;
			}
			
			BlueManager.statUrl = json.optString("statUrl", null);
			BlueManager.apiUrl = json.optString("apiUrl", null);
			BlueManager.smsUrl = json.optString("smsUrl", null);
			BlueManager.queryTransUrl = json.optString("queryTransUrl", null);
			BlueManager.userCentreUrl = json.optString("userCentreUrl", null);
			BlueManager.apiUrlMap.clear();
			putStrings(json.optJSONObject("apiUrlMap"), BlueManager.apiUrlMap);
			
			HashMap<String, PriceNode> chargeList = new HashMap<String, PriceNode>();
			JSONArray priceList = json.optJSONArray("priceList");
			if (priceList != null) {
				for (int i = 0; i < priceList.length(); i++) {
					JSONObject node = priceList.getJSONObject(i);
					PriceNode priceNode = new PriceNode(node.getString("priceTipKey"), node.getString("price"), node.optBoolean("default"));
					chargeList.put(priceNode.getPrice(), priceNode);
				}
			}
			Client.m_hashChargeList = chargeList;
			HashMap<String, String> trfPriceList = new HashMap<String, String>();
			putStrings(json.optJSONObject("trfPriceList"), trfPriceList);
			Client.m_hashTRFPriceList = trfPriceList;
			Client.m_DcbInfo = DcbInfo.parseDcbInfo(new RecListBag(json));
			return status;
		} catch (Exception e) {
			DebugLog.error("initPay netMode=" + netMode + " failed: " + e);
			return LoginResult.LOGIN_FAIL;
		}
	}

	/**
	 * Puts each name and string value of the JSON object into map; a missing object puts nothing.
	 */
	private static void putStrings(JSONObject object, Map<String, String> map) throws JSONException {
		if (object == null) {
			return;
		}
		Iterator<String> names = object.keys();
		while (names.hasNext()) {
			String name = names.next();
			map.put(name, object.getString(name));
		}
	}
}
