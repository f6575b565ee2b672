/*
 * Mutable bean for one billed sale line: each private field has a plain getter and setter, and
 * nothing is checked or computed here. The id is a boxed Long and may be null, and quantity, line
 * total and selling price are kept as text, so any arithmetic on them needs parsing first.
 */
package com.meltevia.loadcell.Utils;

/**
 * One billed line of a sale: the SKU id, its name, and quantity and amounts as text.
 */
public class SKU {
    private Long id;
    private String name;
    private String qty;
    private String skuTotal;
    private String sellingPrice;
    private String imageUrl;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getQty() { return qty; }
    public void setQty(String qty) { this.qty = qty; }
    public String getSkuTotal() { return skuTotal; }
    public void setSkuTotal(String skuTotal) { this.skuTotal = skuTotal; }
    public String getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(String sellingPrice) { this.sellingPrice = sellingPrice; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
