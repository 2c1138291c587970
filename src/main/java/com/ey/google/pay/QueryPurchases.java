/*
 * Asks Play for the purchases it still holds of one product type and passes each one to
 * GooglePay.handlePurchase. The type is inapp by default, and the package-private constructor lets
 * a subclass pick another.
 */
package com.ey.google.pay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.sdk.base.common.log.Log;

// 查询Google Play仍持有的一次性购买，逐个交给handlePurchase校验
class QueryPurchases implements GoogleClient.GoogleClientListener {
	public final GooglePay pay;
	public final String productType;

	public QueryPurchases(GooglePay pay) {
		this(pay, BillingClient.ProductType.INAPP);
	}

	QueryPurchases(GooglePay pay, String productType) {
		this.pay = pay;
		this.productType = productType;
	}

	@Override
	public void onConnectSuccess(BillingClient client) {
		client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (billingResult, purchases) -> {
			// A failed query and a failed connection are only logged; no listener hears of either.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				Log.e("queryPurchases " + productType + ": responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
				return;
			}
			Log.i("queryPurchases " + productType + ": " + purchases.size());
			// An empty list does nothing, and each purchase is handled on its own in the order
			// Play returned them.
			for (Purchase purchase : purchases) {
				pay.handlePurchase(purchase);
			}
		});
	}

	@Override
	public void onConnectFailed() {
		Log.e("queryPurchases " + productType + " onConnectFailed");
	}
}
