/*
 * Holds one product as Jackson reads and writes it, with sorting by tray and a hand-built
 * JSON-like toString. Most fields carry an @JsonProperty whose name matches the field, and the
 * getters and setters hold no logic or checks. compareTo orders by tray_id alone, so sorting a
 * list groups items tray by tray. toString wraps every value in quotes, numbers and booleans
 * included.
 */
package com.meltevia.loadcell.Pojos.Product;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Every property here is non-nullable with a default, so NON_NULL leaves none of them out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductItem implements Comparable<ProductItem> {
    /**
     * The annotation repeats the field name, so the JSON key is sku_id whether Jackson goes
     * through the field or the getSku_id accessor.
     */
    @JsonProperty("sku_id")
    private int sku_id = 0;

    @JsonProperty("tray_id")
    private int tray_id = 0;

    @JsonProperty("name")
    private String name = "";

    @JsonProperty("image")
    private String image = "";

    @JsonProperty("mrp")
    private double mrp = 0.0;

    @JsonProperty("selling_price")
    private double selling_price = 0.0;

    @JsonProperty("quantity")
    private int quantity = 0;

    /**
     * selectedQuantity is kept apart from quantity; the class enforces no link between them, so
     * nothing stops it from exceeding quantity.
     */
    @JsonProperty("selectedQuantity")
    private int selectedQuantity = 0;

    /**
     * discount is an int, while mrp, selling_price and offer_price are doubles.
     */
    @JsonProperty("discount")
    private int discount = 0;

    private int door_id = 0;

    private boolean isSelected = false;

    /**
     * offer_price starts at 0.0, the same default as mrp and selling_price.
     */
    @JsonProperty("offer_price")
    private double offer_price = 0.0;
    @JsonProperty("offer_desc")
    private String offer_desc = "";

    public int getSku_id() { return sku_id; }
    public void setSku_id(int sku_id) { this.sku_id = sku_id; }
    public int getTray_id() { return tray_id; }
    public void setTray_id(int tray_id) { this.tray_id = tray_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public double getMrp() { return mrp; }
    public void setMrp(double mrp) { this.mrp = mrp; }
    public double getSelling_price() { return selling_price; }
    public void setSelling_price(double selling_price) { this.selling_price = selling_price; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public int getSelectedQuantity() { return selectedQuantity; }
    public void setSelectedQuantity(int selectedQuantity) { this.selectedQuantity = selectedQuantity; }
    public int getDiscount() { return discount; }
    public void setDiscount(int discount) { this.discount = discount; }
    public int getDoor_id() { return door_id; }
    public void setDoor_id(int door_id) { this.door_id = door_id; }
    public boolean isSelected() { return isSelected; }
    public void setSelected(boolean isSelected) { this.isSelected = isSelected; }
    public double getOffer_price() { return offer_price; }
    public void setOffer_price(double offer_price) { this.offer_price = offer_price; }
    public String getOffer_desc() { return offer_desc; }
    public void setOffer_desc(String offer_desc) { this.offer_desc = offer_desc; }

    /**
     * Ordering uses tray_id only, so two items on the same tray compare as 0 even when their
     * sku_id differs.
     */
    @Override
    public int compareTo(ProductItem other) {
        // Integer.compare avoids the overflow that subtracting two extreme tray ids could hit.
        return Integer.compare(this.tray_id, other.tray_id);
    }

    /**
     * name and image are wrapped in single quotes inside the double quotes, so a name of Tea
     * prints as "'Tea'".
     */
    @Override
    public String toString() {
        // Example: sku_id 5 and tray_id 2 print as {"sku_id":"5","tray_id":"2",...; offer_desc,
        // unlike name and image, gets no single quotes.
        return "{" +
                "\"sku_id\":\"" + sku_id + "\"" +
                "" +
                ",\"tray_id\":\"" + tray_id + "\"" +
                "" +
                ",\"name\":\"'" + name + "'\"" +
                ",\"image\":\"'" + image + "'\"" +
                ",\"mrp\":\"" + mrp + "\"" +
                ",\"selling_price\":\"" + selling_price + "\"" +
                ",\"quantity\":\"" + quantity + "\"" +
                ",\"selectedQuantity\":\"" + selectedQuantity + "\"" +
                ",\"discount\":\"" + discount + "\"" +
                ",\"door_id\":\"" + door_id + "\"" +
                ",\"isSelected\":\"" + isSelected + "\"" +
                ",\"offer_price\":\"" + offer_price + "\"" +
                ",\"offer_desc\":\"" + offer_desc + "\"" +
                "}";
    }
}
