/*
 * One payment order: the product id, the caller's order id and a success flag. The flag can be set
 * but is read only through toString.
 */
package com.ey.sdk.base.model;

public class EasyOrder {

    private String productID;
    private String cpOrderID;
    private boolean state;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        // On a subscription success this carries the profile id that the server returned.
        this.cpOrderID = cpOrderID;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "EasyOrder{productID=" + productID + ", cpOrderID=" + cpOrderID + ", state=" + state + "}";
    }
}
