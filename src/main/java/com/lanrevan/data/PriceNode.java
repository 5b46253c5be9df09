package com.lanrevan.data;

/**
 * One entry of a price list: the product's tip key, its price and whether it is the default one.
 */
public class PriceNode {
    private final String priceTipKey;
    private final String price;
    private final boolean isDefault;

    public PriceNode(String priceTipKey, String price, boolean isDefault) {
        this.priceTipKey = priceTipKey;
        this.price = price;
        this.isDefault = isDefault;
    }

    public String getPriceTipKey() {
        return priceTipKey;
    }

    public String getPrice() {
        return price;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
