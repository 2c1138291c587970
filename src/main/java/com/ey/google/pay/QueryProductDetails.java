/*
 * Loads product details for every configured product and stores them on GooglePay for later
 * purchases. Products are grouped by type in insertion order and one async query is sent per
 * group. The callbacks share a result list, a pending count and a success flag. Whichever callback
 * arrives last decides the outcome and answers the listener, once.
 */
package com.ey.google.pay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ey.google.pay.core.internal.ProductEntry;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.sdk.base.common.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 查询所有配置商品的详细信息。Play refuses one query that mixes "inapp" and "subs", so each type
// gets its own query, and the listener is answered once all of them are back.
class QueryProductDetails implements GoogleClient.GoogleClientListener {
	public final GooglePay pay;
	public final GooglePay.IFetchProductsInfoResultListener listener;

	public QueryProductDetails(GooglePay pay, GooglePay.IFetchProductsInfoResultListener listener) {
		this.pay = pay;
		this.listener = listener;
	}

	@Override
	public void onConnectSuccess(BillingClient client) {
		Map<String, List<QueryProductDetailsParams.Product>> byType = new LinkedHashMap<>();
		// Example: coins_100 and no_ads as inapp plus vip_month as subs give two groups, so two
		// queries are sent and the count starts at 2.
		for (ProductEntry en : pay.productIdList) {
			if (!byType.containsKey(en.productType)) {
				byType.put(en.productType, new ArrayList<QueryProductDetailsParams.Product>());
			}
			byType.get(en.productType).add(QueryProductDetailsParams.Product.newBuilder().setProductId(en.productId).setProductType(en.productType).build());
		}
		final List<ProductDetails> found = new ArrayList<>();
		// One-element arrays let the lambdas change these values. With no configured products the
		// count starts at 0, no query is sent and the listener gets no call.
		final int[] waiting = {byType.size()};
		final boolean[] success = {true};
		for (List<QueryProductDetailsParams.Product> products : byType.values()) {
			client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (billingResult, detailsList) -> {
				synchronized (found) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						found.addAll(detailsList);
					} else {
						Log.e("queryProductDetails: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
						success[0] = false;
					}
					// Only the callback that brings the count to zero goes on; earlier ones return
					// once their results are added.
					if (--waiting[0] > 0) {
						return;
					}
				}
				// A failed group or an empty result leaves the previous details list in place and
				// reports false.
				boolean ok = success[0] && !found.isEmpty();
				Log.i("queryProductDetails found " + found.size() + " ok=" + ok);
				if (ok) {
					pay.productDetailsList = found;
				}
				listener.onFetchProductsInfoResult(ok);
			});
		}
	}

	@Override
	public void onConnectFailed() {
		Log.e("queryProductDetails onConnectFailed");
		listener.onFetchProductsInfoResult(false);
	}
}
