/*
 * A serializable order result holding an orderId, a res flag, total_amount and a list of Skus. Its
 * toString builds JSON-like text by hand.
 */
package com.meltevia.loadcell.Pojos.Product;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductDetails implements Serializable {
    /**
     * orderId starts null, while res starts false and total_amount 0.0.
     */
    private String orderId = null;
    private boolean res = false;
    private double total_amount = 0.0;
    private ArrayList<Skus> skus = null;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public boolean getRes() { return res; }
    public void setRes(boolean res) { this.res = res; }
    public double getTotal_amount() { return total_amount; }
    public void setTotal_amount(double total_amount) { this.total_amount = total_amount; }
    public ArrayList<Skus> getSkus() { return skus; }
    public void setSkus(ArrayList<Skus> skus) { this.skus = skus; }


    /**
     * res and total_amount print as quoted strings; skus prints through each Skus toString, or as
     * null.
     */
    @Override
    public String toString() {
        // orderId is always wrapped in quotes, so an unset one prints as "null" inside quotes;
        // skus is not quoted.
        return "{" +
                "\"orderId\":\"" + orderId + "\"" +
                ", \"res\":\"" + res + "\"" +
                ", \"total_amount\":\"" + total_amount + "\"" +
                ", \"skus\":" + skus +
                "}";
    }
}
