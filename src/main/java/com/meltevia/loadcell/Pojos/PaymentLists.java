/*
 * A serializable group of Payments shown under one header string.
 */
package com.meltevia.loadcell.Pojos;

import java.io.Serializable;
import java.util.List;

public class PaymentLists implements Serializable {

    private String header = "";
    /**
     * Null until assigned; header starts empty.
     */
    private List<Payments> items = null;

    public String getHeader() { return header; }
    public void setHeader(String header) { this.header = header; }
    public List<Payments> getItems() { return items; }
    /**
     * Keeps the given list itself, so later changes to that list show through getItems.
     */
    public void setItems(List<Payments> items) { this.items = items; }

}
