/*
 * One SKU line as held in ProductDetails.skus: id, name, quantity, line total, unit price, image
 * address, door, tray and an offer text kept in desc. Unlike ProductDetails, it does not implement
 * Serializable. The accessors store what they are given, so sku_total is never computed from qty
 * and unit_price here.
 */
package com.meltevia.loadcell.Pojos.Product;

public class Skus {

    private int skuid = 0;

    /**
     * name, image_url and desc start null, and toString then prints each of them as "null" inside
     * quotes.
     */
    private String name = null;

    private int qty = 0;


    private double sku_total = 0.0;

    private double unit_price = 0.0;


    private String image_url = null;

    /**
     * door_id defaults to 1, while the other numeric fields default to 0.
     */
    private int door_id = 1;
    private String desc = null;
    /**
     * tray_id is a boxed Integer and may be null, unlike skuid and door_id; unboxing a null
     * getTray_id() into an int throws NullPointerException.
     */
    private Integer tray_id = null;

    public int getSkuid() { return skuid; }
    public void setSkuid(int skuid) { this.skuid = skuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getQty() { return qty; }
    public void setQty(int qty) { this.qty = qty; }
    public double getSku_total() { return sku_total; }
    public void setSku_total(double sku_total) { this.sku_total = sku_total; }
    public double getUnit_price() { return unit_price; }
    public void setUnit_price(double unit_price) { this.unit_price = unit_price; }
    public String getImage_url() { return image_url; }
    public void setImage_url(String image_url) { this.image_url = image_url; }
    public int getDoor_id() { return door_id; }
    public void setDoor_id(int door_id) { this.door_id = door_id; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public Integer getTray_id() { return tray_id; }
    public void setTray_id(Integer tray_id) { this.tray_id = tray_id; }

    /**
     * desc prints under the key offer_desc, and a null tray_id prints as the text null.
     */
    @Override
    public String toString() {
        // Example: skuid 7, unit_price 10.0 and qty 2 print as "skuid":"7", ...
        // "unit_price":"10.0", "qty":"2"; qty comes after unit_price in the output, not in field
        // order.
        return "{" +
                "\"skuid\":\"" + skuid + "\"" +
                ", \"name\":\"" + name + "\"" +
                ", \"sku_total\":\"" + sku_total + "\"" +
                ", \"unit_price\":\"" + unit_price + "\"" +
                ", \"qty\":\"" + qty + "\"" +
                ", \"image_url\":\"" + image_url + "\"" +
                ", \"door_id\":\"" + door_id + "\"" +
                ",\"tray_id\":\"" + tray_id + "\"" +
                ",\"offer_desc\":\"" + desc + "\"" + "}";
    }
}
