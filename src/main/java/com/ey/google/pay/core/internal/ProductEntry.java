/*
 * One configured product: its id, and the Play type that product queries are grouped by.
 */
package com.ey.google.pay.core.internal;

// A configured product id with its Play product type ("inapp" or "subs").
public class ProductEntry {
	public String productId;
	public String productType;
}
