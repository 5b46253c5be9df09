/*
 * Carries the parameters of one payment request from the calling Activity to the payment code:
 * identifiers, price, telco, card data, UI flags and a PaymentCode reference. Each constructor
 * fills a different subset of fields and leaves the rest at Java defaults, so which getters return
 * null or zero depends on the constructor used. The field initializers (checkNum 6, empty desc)
 * apply in every constructor. The static getSafePrice maps a price key to an amount through the
 * charge tables held in Client.
 */
package com.lanrevan.data;

import android.app.Activity;

import com.lanrevan.common.util.PayUtils;
import com.lanrevan.pay.Client;

import java.io.Serializable;

public class PayRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The first two constructors put this in place of a null transactionId or propsName; the
     * constructor taking a reference and a currency uses it for both.
     */
    protected static final String DEFAULT_VALUE = "0";
    protected final Activity activity;
    protected String currency; //币种

    protected String customId;
    protected int productId;
    protected String promotionId;
    protected String transactionId;
    protected int price;
    protected int smsId;
    protected String propsName;
    protected PaymentCode reference;
    protected int operator;

    protected String desMsisdn;
    protected boolean showUI;

    protected String card;
    protected String serialNo;
    protected String cpPayType;

    /**
     * The default of 6 puts isShowLoading2Dialog above its threshold of 2 whenever showUI is set.
     */
    protected int checkNum = 6;
    protected String scheme;
    
    public String desc = "";

    public PayRequest(final Activity activity, String transactionId, int price, int smsId, String propsName) {
        this.activity = activity;
        this.customId = "";
        this.productId = 0;
        this.promotionId = "1000";
        this.transactionId = (transactionId == null ? DEFAULT_VALUE : transactionId);
        this.price = price;
        this.smsId = smsId;
        this.propsName = (propsName == null ? DEFAULT_VALUE : propsName);
        // The reference is built from Client's current operator, product and promotion ids, with
        // type 2 and this price, so Client must be set up first. The promotionId of this request
        // stays 1000 regardless.
        this.reference = new PaymentCode(
                Client.m_iOperatorId,
                Client.getProductId(),
                2,
                price,
                Client.getPromotionId());
        this.operator = 0;
        this.desMsisdn = "";
        this.card = "";
        this.showUI = false;
        this.currency = "THB";
    }

    public PayRequest(final Activity activity, String customId, int productId, String promotionId,
            String transactionId,
            String desMsisdn,
            String propsName,
            PaymentCode reference,
            boolean showUI, 
            int operator) {
        this.activity = activity;
        this.customId = customId;
        this.productId = productId;
        this.promotionId = promotionId;
        this.transactionId = (transactionId == null ? DEFAULT_VALUE : transactionId);
        // This constructor takes no price or smsId, so both start at 0 until set through the
        // setters; card starts as 00000 rather than empty.
        this.price = 0;
        this.smsId = 0;
        this.propsName = (propsName == null ? DEFAULT_VALUE : propsName);
        this.reference = reference;
        this.operator = operator;
        this.desMsisdn = desMsisdn;
        this.card = "00000";
        this.showUI = showUI;
        this.currency = "THB";
    }

    /**
     * Sets only activity and reference: strings stay null, numbers 0 and showUI false, so the
     * setters are needed before use.
     */
    public PayRequest(final Activity activity, PaymentCode reference) {
        this.activity = activity;
        this.reference = reference;
    }

    /**
     * Sets the same defaults as the first constructor, except that promotionId stays null and
     * price is 0.
     */
    public PayRequest(final Activity activity, PaymentCode reference, String currency) {
        this.activity=activity;
        this.customId = "";
        this.productId = 0;
        this.transactionId = DEFAULT_VALUE;
        this.price = 0;
        this.smsId = 0;
        this.propsName = DEFAULT_VALUE;
        this.reference = reference;
        this.operator = 0;
        this.desMsisdn = "";
        this.card = "";
        this.showUI = false;
        this.currency = "THB";
    }

    /**
     * transactionId is stored as given, so a null is not replaced by DEFAULT_VALUE here; reference
     * is explicitly null.
     */
    public PayRequest(final Activity activity, String currency, int price, String transactionId) {
        this.activity = activity;
        this.currency = currency;
        this.price = price;
        this.transactionId = transactionId;
        this.reference=null;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String _currency) {
        this.currency = _currency;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setCustomId(String _customId) {
        // new String throws NullPointerException on a null argument, as do the other copying
        // setters below, so these fields cannot be set to null through the setters.
        this.customId = new String(_customId);
    }

    public String getCustomId() {
        return customId;
    }

    public void setProductId(int _productId) {
        this.productId = _productId;
    }

    public int getProductId() {
        return productId;
    }
    
    public void setPromotionId(String _promotionId) {
        this.promotionId = _promotionId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setTransactionId(String _transactionId) {
        this.transactionId = new String(_transactionId);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setPrice(int _price) {
        this.price = _price;
    }

    public int getPrice() {
        return price;
    }

    public void setSmsId(int _smsID) {
        this.smsId = _smsID;
    }

    public int getSmsId() {
        return smsId;
    }

    public void setPropsName(String _propsName) {
        this.propsName = new String(_propsName);
    }

    public String getPropsName() {
        return propsName;
    }

    public void setReference(PaymentCode _reference) {
        this.reference = _reference;
    }

    public PaymentCode getReference() {
        return reference;
    }
    
    public void setOperator(int _operator) {
        this.operator = _operator;
    }

    public int getOperator() {
        return operator;
    }

    public void setDesMsisdn(String _msisdn) {
        this.desMsisdn = new String(_msisdn);
    }

    public String getDesMsisdn() {
        return desMsisdn;
    }

    public void setShowUI(boolean _isShow) {
        this.showUI = _isShow;
    }

    public boolean getShowUI() {
        return showUI;
    }

    public void setCard(String _cardNo) {
        this.card = new String(_cardNo);
    }

    public String getCard() {
        return card;
    }
    
    public void setSerialNo(String _serialNo) {
        this.serialNo = new String(_serialNo);
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setCPPayType(String _payType) {
        this.cpPayType = new String(_payType);
    }

    public String getCPPayType() {
        return cpPayType;
    }

    public void setCheckNum(int _checkNum) {
        this.checkNum = _checkNum;
    }

    public int getCheckNum() {
        return checkNum;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
    
    /**
     * 是否显示等待对话框2
     */
    public boolean isShowLoading2Dialog() {
        // True only when the UI is shown and checkNum is above 2. For example, showUI true with
        // checkNum 6 gives true, and with checkNum 2 gives false.
        return showUI && checkNum > 2;
    }

    /**
     *  @param currency 支付货币
     *  @param price 支付价格
     * @return 返回实际金额点数
     */
    public static int getSafePrice(String currency, String price) {
        //TRF情况下需要做代码转换
        if ("TRF".equals(currency)) {
            // TRF prices are indirect: the given price is first mapped to a key through
            // m_hashTRFPriceList, and that key is then looked up in m_hashChargeList.
            if (Client.m_hashTRFPriceList == null) {
                return 0;
            }

            if (Client.m_hashTRFPriceList.size() > 0 && Client.m_hashTRFPriceList.containsKey("" + price)) {
                String key = Client.m_hashTRFPriceList.get("" + price);
                if (Client.m_hashChargeList.containsKey(key)) {
                    // Example: a TRF price 50 that maps to key k, whose charge entry has price 30,
                    // returns 30; a charge price that is not a number gives 0 through parseInt's
                    // default.
                    return PayUtils.parseInt(Client.m_hashChargeList.get("" + key).getPrice(), 0);
                }
            }
        } else if (Client.m_hashChargeList.containsKey("" + price)) {
            return PayUtils.parseInt(Client.m_hashChargeList.get("" + price).getPrice(),0);
        }
        // A price not found in the tables, or a missing TRF table, yields 0, so callers cannot
        // tell an unknown price from a real 0.
        return 0;
    }
}
