/*
 * Runs the QueryPurchases flow with the product type fixed to subscriptions instead of one-time
 * products.
 */
package com.ey.google.pay;

import com.android.billingclient.api.BillingClient;

// 查询订阅购买，校验后由QuerySubscription填入subscriptionInfoMap
class GetSubInfoRunnable extends QueryPurchases {
	public GetSubInfoRunnable(GooglePay pay) {
		super(pay, BillingClient.ProductType.SUBS);
	}
}
