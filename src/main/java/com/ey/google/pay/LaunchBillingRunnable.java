/*
 * Opens Play's purchase screen for one order once the billing connection is up. It finds the
 * order's product in the details list that an earlier product query filled, builds flow parameters
 * from it, and launches on the pay activity. Only failures that happen before the screen opens are
 * reported here, each through notifyPayFailed.
 */
package com.ey.google.pay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.EasyOrder;

import java.util.Collections;

// 拉起Google支付. The result comes back through GooglePay.onPurchasesUpdated; the order's cpOrderID
// goes along as the obfuscated profile id, which the server hands back.
class LaunchBillingRunnable implements GoogleClient.GoogleClientListener {
	public final GooglePay pay;
	public final EasyOrder order;

	public LaunchBillingRunnable(GooglePay pay, EasyOrder order) {
		this.pay = pay;
		this.order = order;
	}

	@Override
	public void onConnectSuccess(BillingClient client) {
		ProductDetails details = null;
		// A linear search by product id, so an order placed before the product details have
		// arrived finds nothing and fails.
		for (ProductDetails d : pay.productDetailsList) {
			if (d.getProductId().equals(order.getProductID())) {
				details = d;
				break;
			}
		}
		if (details == null) {
			Log.e("launchBilling: no product details for " + order.getProductID());
			pay.notifyPayFailed("Product not found: " + order.getProductID());
			return;
		}
		BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
		if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
			// A subscription needs an offer token, and the first entry in the offer list is always
			// used.
			productParams.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
		}
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
			.setProductDetailsParamsList(Collections.singletonList(productParams.build()))
			.setObfuscatedProfileId(order.getCpOrderID())
			.build();
		BillingResult result = client.launchBillingFlow(pay.activity, flowParams);
		// A non-OK result means the screen never opened, so no purchase update will follow.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.e("launchBilling: responseCode=" + result.getResponseCode() + " ,debugMessage=" + result.getDebugMessage());
			pay.notifyPayFailed(result.getDebugMessage());
		}
	}

	@Override
	public void onConnectFailed() {
		Log.e("launchBilling onConnectFailed");
		pay.notifyPayFailed("Failed to connect to Google Play");
	}
}
