/*
 * QuerySubscription fills it: expirySeconds is expiryTimeMillis divided by 1000, and active means
 * the expiry was later than the device clock at that moment.
 */
package com.ey.google.pay.core.internal;

// A subscription as the server verified it.
public class SubscriptionRecord {
	public String productId;
	public long expirySeconds;
	public long expiryTimeMillis;
	public boolean active;

	@Override
	public String toString() {
		return "SubscriptionRecord{productId=" + productId + ", expirySeconds=" + expirySeconds + ", expiryTimeMillis=" + expiryTimeMillis + ", active=" + active + "}";
	}
}
