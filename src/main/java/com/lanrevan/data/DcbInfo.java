/*
 * Holds the carrier-billing settings that arrive as a dcbInfo JSON object inside a RecListBag;
 * parseDcbInfo turns that object into a DcbInfo. Each field is set only when its key is present,
 * so absent keys leave Java defaults: 0 for the ints, null for the strings, the array and the tips
 * map. After parsing, getTip and getSuggestedCode give per-telco text for display.
 */
package com.lanrevan.data;

import android.text.TextUtils;

import com.lanrevan.common.error.ServiceException;
import com.lanrevan.common.log.DebugLog;
import com.lanrevan.core.pay.bag.RecListBag;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DcbInfo implements Serializable {
    public static final long serialVersionUID = -5724500763338508559L;

    /**
     * Stays 0 when the key is absent, which matches none of the CARRIER_TYPE constants below.
     */
    public int carrierBillingType; //电信运营商计费类型
    public String msisdnDetect; // 手机号码检测
    private Map<String, String> tips;//提示信息
    
    public static final int CARRIER_TYPE_1 = 1;
    public static final int CARRIER_TYPE_2 = 2;
    public static final int CARRIER_TYPE_3 = 3;
    public static final int CARRIER_TYPE_4 = 4;
    public static final int CARRIER_TYPE_5 = 5;
    public static final int CARRIER_TYPE_6 = 6;
    public static final int CARRIER_TYPE_7 = 7;
    
    public static final int QUERY_TYPE_0 = 0;
    public static final int QUERY_TYPE_1 = 1;
    
    public String[] otpKeys;  //OTP key
    public String otpAddress; //OTP服务器地址
    public String keyLength;  //key长度
    /**
     * Stays 0, the value of QUERY_TYPE_0, when the key is absent.
     */
    public int queryPhoneType;
    public int hwTSLSupport;
    public int hwINSSupport;
    
    public DcbInfo(){
        
    }
    
    public DcbInfo(int carrierBillingType){
        this.carrierBillingType = carrierBillingType;
    }

    public DcbInfo(int carrierBillingType, String msisdnDetect, String[] otpKeys, String otpAddress, String keyLength, int queryPhoneType, int hwTSLSupport, int hwINSSupport, Map<String, String> tips) {
        this.carrierBillingType = carrierBillingType;
        this.msisdnDetect = msisdnDetect;
        this.otpKeys = otpKeys;
        this.otpAddress = otpAddress;
        this.keyLength = keyLength;
        this.queryPhoneType = queryPhoneType;
        this.hwTSLSupport = hwTSLSupport;
        this.hwINSSupport = hwINSSupport;
        this.tips = tips;
    }

    public static DcbInfo parseDcbInfo(RecListBag recListBag){
        DcbInfo dcbInfo = null;
        try{
            JSONObject dcbInfoObject =  (JSONObject) recListBag.getObject("dcbInfo");
            // A bag without dcbInfo yields null, which callers can tell apart from a parsed object
            // with missing keys.
            if(dcbInfoObject == null) {
                return null;
            }
            dcbInfo = new DcbInfo();
            
            if(dcbInfoObject.has("CarrierBillingType")) {
                dcbInfo.carrierBillingType = dcbInfoObject.getInt("CarrierBillingType");
            }
            if(dcbInfoObject.has("MsisdnDetect")) {
                dcbInfo.msisdnDetect = dcbInfoObject.getString("MsisdnDetect");
            }
            if(dcbInfoObject.has("OTPKey")) {
                // OTPKey must be a JSON array; toStringArray copies each element as a string.
                dcbInfo.otpKeys = toStringArray(dcbInfoObject.getJSONArray("OTPKey"));
            }
            if(dcbInfoObject.has("OTPAdress")) {
                dcbInfo.otpAddress = dcbInfoObject.getString("OTPAdress");
            }
            if(dcbInfoObject.has("keyLength")) {
                dcbInfo.keyLength = dcbInfoObject.getString("keyLength");
            } 
            if(dcbInfoObject.has("queryPhoneType")) {
                dcbInfo.queryPhoneType = dcbInfoObject.getInt("queryPhoneType");
            }
            if(dcbInfoObject.has("hwTSLsupport")) {
                dcbInfo.hwTSLSupport = dcbInfoObject.getInt("hwTSLsupport");
            }
            if(dcbInfoObject.has("hwINSsupport")) {
                dcbInfo.hwINSSupport = dcbInfoObject.getInt("hwINSsupport");
            }
            if(dcbInfoObject.has("tipsArray")) {
                // dcbInfo was just created, so tips is null here and a new map is made; the clear
                // branch only matters when tips were already filled.
                if (dcbInfo.tips == null) {
                    dcbInfo.tips = new HashMap<String, String>();
                }
                else {
                    dcbInfo.tips.clear();
                }
                JSONObject tipsJson = dcbInfoObject.getJSONObject("tipsArray");
                // getString throws JSONException when any of the three telco keys is missing. The
                // catch below then lets the method return the object with the fields read so far,
                // holding only the tips put before the failure.
                dcbInfo.tips.put("hutchison",tipsJson.getString("hutchison"));
                dcbInfo.tips.put("indosat",tipsJson.getString("indosat"));
                dcbInfo.tips.put("xl",tipsJson.getString("xl"));
            }
            DebugLog.debug("get dcb info:" + dcbInfoObject.toString());

        }catch (ServiceException e) {
             e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failures are only printed. An exception before the object is created returns null; a
        // later one returns the partially filled object.
        return dcbInfo;
    }
    
    /**
     * 获取指定运营商的提示信息
     * 
     * @param telcoName 运营商名称
     * @return 出错时返回indosat提示信息
     */
    public String getTip(String telcoName) {
        // With no tips or an empty name the result is an empty string; a name not among the stored
        // keys gives null from the map.
        if(tips == null || TextUtils.isEmpty(telcoName)){
            return "";
        }
        
        try {
            return tips.get(telcoName);
        } catch(Exception e){
            e.printStackTrace();
        }
        return tips.get("indosat");
    }

    public String getSuggestedCode(String telcoName) {
        // Names are matched case-sensitively against three literal telco names and a Config telco
        // constant; anything else gives an empty string.
        if (TextUtils.isEmpty(telcoName)) {
            return "";
        }
        if (telcoName.equals("xl")) {
            return "1234";
        }

        else if (telcoName.equals("indosat")) {
            return "BELI 123";
        }

        else if (telcoName.equals("hutchison")) {
            return "BUY 1234";
        }

        else if (telcoName.equals(Config.TELCO_NAME_SMARTFREN)) {
            return "1234";
        }

        return "";
    }

    private static String[] toStringArray(JSONArray array) {
        // A null array gives null. An element that getString cannot read stays null, so the result
        // always has the input's length.
        if(array ==null)
            return null;
        String[] arr=new String[array.length()];
        for(int i=0; i<arr.length; i++) {
            try {
                arr[i]=array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }
}
