/*
 * One refill row: a SKU on a tray, with quantity_on_tray and quantity_in_db kept side by side, its
 * sku_name and a check_enabled flag. The accessors store values as given, with no checks.
 */
package com.meltevia.loadcell.Pojos;

/**
 * Not Serializable, unlike the other classes here; sku_name starts null.
 */
public class RefillItem {

    /**
     * The ints all start at 0, so an unset item reads as tray 0 with 0 on the tray and 0 in the
     * database.
     */
    private int sku_id = 0;
    private int tray_id = 0;
    private int quantity_on_tray = 0;
    private int quantity_in_db = 0;
    private String sku_name = null;
    private boolean check_enabled = false;

    public int getSku_id() { return sku_id; }
    public void setSku_id(int sku_id) { this.sku_id = sku_id; }
    public int getTray_id() { return tray_id; }
    public void setTray_id(int tray_id) { this.tray_id = tray_id; }
    public int getQuantity_on_tray() { return quantity_on_tray; }
    public void setQuantity_on_tray(int quantity_on_tray) { this.quantity_on_tray = quantity_on_tray; }
    public int getQuantity_in_db() { return quantity_in_db; }
    public void setQuantity_in_db(int quantity_in_db) { this.quantity_in_db = quantity_in_db; }
    public String getSku_name() { return sku_name; }
    public void setSku_name(String sku_name) { this.sku_name = sku_name; }
    /**
     * The getter uses a get prefix rather than is, so bean tools still see the property as
     * check_enabled.
     */
    public boolean getCheck_enabled() { return check_enabled; }
    public void setCheck_enabled(boolean check_enabled) { this.check_enabled = check_enabled; }
}
