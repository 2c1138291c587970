/*
 * Handles the server's answer to a subscription verification request. On a network failure it
 * resends a clone of the same call, at most twice. A valid answer gives payment state,
 * acknowledgement state and expiry from the data map. It then waits for the billing connection,
 * acknowledges the purchase if needed, stores the subscription in subscriptionInfoMap, and reports
 * success or failure to GooglePay's listener.
 */
package com.ey.google.pay;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ey.google.pay.core.internal.SubscriptionRecord;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.EasyOrder;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 订阅购买的服务端校验回调
class QuerySubscription implements Callback<Map<String, Object>> {
	/**
	 * Subscription verification callback. One instance serves the first request and its retries,
	 * so retryCount covers them all.
	 */
	public final Purchase purchase;
	public final GooglePay pay;
	public final String productId;
	/**
	 * Counts failed requests. Only onFailure raises it, and it is never reset.
	 */
	public int retryCount;
	public QuerySubscription(Purchase purchase, GooglePay pay, String productId) {
		this.pay = pay;
		this.productId = productId;
		this.purchase = purchase;
		// 初始设置
		retryCount = 0;
	}

	@Override
	public void onFailure(Call<Map<String, Object>> call, Throwable t) {
		Log.e("handlePurchase getSubscription onFailure="+ t.toString());
		t.printStackTrace();
		// Counts 0 and 1 retry, and the third failure reports. At most three requests are sent.
		if(retryCount>1){
			Log.e("handlePurchase getInAppPurchases onFailure 请求服务端校验失败，请检查网络");
			pay.notifyPayFailed("Request for server verification failed, please check the network");
		}else{ //失败再次请求
			// A Retrofit call can run only once, so a clone with the same request is enqueued. It
			// uses this same callback, so the count carries on.
			call.clone().enqueue(this);
		}
		retryCount++;
	}
	@Override
	public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
		Map<String, Object> responseBody = response.body();
		Log.i("getSubscription onResponse=" + responseBody);
		String code = null; //服务端返回码
		Map<String, Object> data = null; //校验结果数据
		if (null != responseBody) {
			// The casts expect code and expiryTimeMillis as strings and numeric fields as Double.
			// Any other type throws ClassCastException.
			code = (String) responseBody.get("code");
			data = (Map<String, Object>) responseBody.get("data");
		} //服务器返回错误就不执行后面的事件
		// All three are needed: an HTTP success, a code of exactly the string 200, and a data map.
		// Any other case, including a missing body, reports response.message() as the failure.
		if (response.isSuccessful() && (null != code && code.equals("200")) && (null != data)) {
			// A missing state becomes -1.0, which fails both checks in onConnectSuccess.
			double paymentState = null != data.get("paymentState")? (Double)data.get("paymentState"):-1.0;
			double acknowledgementState = null != data.get("acknowledgementState")? (Double)data.get("acknowledgementState"):-1.0; //0是未确认、1是已确认
			// This becomes the cpOrderID of the success order, and is null when the server leaves
			// it out.
			String profileId = (String) data.get("obfuscatedExternalProfileId");
			String time = (String) data.get("expiryTimeMillis");
			long expiryTimeMillis = 0;
			// A missing expiry stays 0, so the record below is inactive.
			if(null!=time){
				// A non-numeric string throws NumberFormatException here, before the billing
				// connection is requested.
				expiryTimeMillis = Long.parseLong(time);
			}
			// An effectively final copy, so that the anonymous listener can capture it.
			long finalMillis = expiryTimeMillis;
			this.pay.checkBillingClient(new GoogleClient.GoogleClientListener() {
				// This runs only after a successful acknowledgement or when the purchase is
				// already acknowledged, so no record is ever stored for an unpaid or
				// unacknowledged purchase.
				public void confirmPurchase() {
					Log.i("handleSUBSPurchase confirmPurchase");
					SubscriptionRecord record = new SubscriptionRecord();
					record.productId = productId;
					// Example: 1234567 ms becomes 1234 seconds, because the remainder is dropped.
					record.expirySeconds = finalMillis/1000;
					record.expiryTimeMillis = finalMillis;

					long current = System.currentTimeMillis();
					// The expiry is compared with the device clock at this moment, so an expiry of
					// 0 or any time before now leaves active false.
					if (finalMillis > current) {
						record.active = true;
					}
					// The record is stored even when expired, so getAllSubInfo also lists inactive
					// subscriptions.
					pay.subscriptionInfoMap.put(record.productId, record);
					Log.d(record.toString());
					if (record.active) {
						Log.i(this + " Subscription onPaySuccess " + pay.listener);
						// With no listener the record is still stored, but no success is reported.
						if (null != pay.listener) {
							EasyOrder easyOrder = new EasyOrder();
							easyOrder.setState(true);
							easyOrder.setProductID(productId);
							easyOrder.setCpOrderID(profileId);
							Log.i("handleSUBSPurchase onPaySuccess " + easyOrder);
							pay.listener.onPaySuccess(easyOrder);
						}
					} else {
						Log.i("Subscription invalid");
						pay.notifyPayFailed("Subscription invalid");
					}
				}

				@Override
				public void onConnectSuccess(BillingClient client) {
					// A payment state of 1 or 2 is accepted. A missing acknowledgement state (-1)
					// is rejected. The purchase is acknowledged only when the state is 0, before
					// success is reported.
					if ((1.0 == paymentState || 2.0 == paymentState) && acknowledgementState >= 0) {
						if (0 == acknowledgementState) { //0是未确认、1是已确认
							// Play's purchase token names the purchase to acknowledge, and success
							// is reported only after Play confirms it.
							client.acknowledgePurchase(
								AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
								new AcknowledgePurchaseResponseListener() {
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											Log.i("handleSUBSPurchase onAcknowledgePurchaseResponse: 购买确认成功");
											confirmPurchase();
										} else {
											Log.e("handleSUBSPurchase onAcknowledgePurchaseResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
											// A failed acknowledgement reports failure and stores
											// no record.
											pay.notifyPayFailed("Subscription acknowledgement failed");
										}
									}
								}
							);
						} else {
							confirmPurchase();
						}
					} else {
						Log.e("The product has not been paid yet");
						pay.notifyPayFailed("The product has not been paid yet");
					}
				}

				@Override
				public void onConnectFailed() {
					Log.e("Failed to link to Google Store during consumption execution");
					pay.notifyPayFailed("Failed to link to Google Store during consumption execution");
				}
			});
		} else {
			Log.e("handlePurchase getInAppPurchases onResponse is not successful: " + response.message());
			pay.notifyPayFailed(response.message());
		}
	}
}
