package com.meltevia.loadcell.Pojos;

/**
 * An offer from offers_list: the offer price holds while fewer than allowedQty units of skuId are
 * selected.
 */
public class Offers {
    private int allowedQty = 0;
    private String skuId = "";
    private String desc = "";

    public int getAllowedQty() { return allowedQty; }
    public void setAllowedQty(int allowedQty) { this.allowedQty = allowedQty; }
    public String getSkuId() { return skuId; }
    public void setSkuId(String skuId) { this.skuId = skuId; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
}
