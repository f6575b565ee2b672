/*
 * A serializable payment entry with name, label and desc strings, all starting empty, and an int
 * status.
 */
package com.meltevia.loadcell.Pojos;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape.
 */
public class Payments implements Serializable {
    private String name = "";
    private String label = "";
    private String desc = "";
    /**
     * Defaults to 0 when never assigned.
     */
    private int status = 0;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
