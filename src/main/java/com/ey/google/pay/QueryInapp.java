/*
 * Handles the server's verification reply for one one-time product in a purchase. A network
 * failure retries by cloning the call and passing this same callback again. A reply with code
 * "200" and data starts a consume when the server marks the purchase as unacknowledged or
 * unconsumed, and then leads to one success or failure report. A token already stored by
 * saveVerifiedToken is reported as a failure.
 */
package com.ey.google.pay;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.ey.google.pay.helper.GoogleClient;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.EasyOrder;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 内购商品的服务端校验回调
class QueryInapp implements Callback<Map<String, Object>> {
	/**
	 * One-time product verification callback. Retries share this instance, as in QuerySubscription.
	 */
	public final GooglePay pay;
	public final Purchase purchase;
	public final String productId;
	/**
	 * Shared by every retry, because the same instance is enqueued again.
	 */
	public int retryCount;
	public QueryInapp(Purchase purchase, GooglePay pay, String productId) {
		this.pay = pay;
		this.purchase = purchase;
		this.productId = productId;
		// 初始设置
		retryCount = 0;
	}

	@Override
	public void onFailure(Call<Map<String, Object>> call, Throwable t) {
		Log.e("handlePurchase getInAppPurchases onFailure="+ t.toString());
		t.printStackTrace();
		// Example: the first failure (count 0) and second failure (count 1) retry; the third
		// failure (count 2) reports a network failure.
		if(retryCount>1){
			Log.e("handlePurchase getInAppPurchases onFailure 请求服务端校验失败，请检查网络");
			pay.notifyPayFailed("Request for server verification failed, please check the network");
		}else{ //失败再次请求
			call.clone().enqueue(this);
		}
		retryCount++;
	}
	@Override
	public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
		Map<String, Object> responseBody = response.body();
		Log.i("getInAppPurchases onResponse=" + responseBody);
		String code = null; //服务端返回码
		Map<String, Object> data = null; //校验结果数据
		if (null != responseBody) {
			code = (String) responseBody.get("code");
			data = (Map<String, Object>) responseBody.get("data");
		} //服务器返回错误就不执行后面的事件
		// Success needs an HTTP 2xx status, a code string equal to "200" and a data map; anything
		// else reports response.message() as the failure.
		if (response.isSuccessful() && (null != code && code.equals("200")) && (null != data)) {
			String profileId = (String) data.get("obfuscatedExternalProfileId");
			// The casts expect code as a String and each state as a Double; a missing state
			// becomes -1.0, which none of the checks below match.
			double purchaseState = null != data.get("purchaseState")? (Double)data.get("purchaseState"):-1.0; //购买状态
			double consumptionState = null != data.get("consumptionState")? (Double)data.get("consumptionState"):-1.0; //0是未消费、1是已消费
			double acknowledgementState = null != data.get("acknowledgementState")? (Double)data.get("acknowledgementState"):-1.0; //0是未确认、1是已确认
			// Consuming needs a ready billing connection, so the decision runs inside
			// checkBillingClient; if the connection fails for the third time, the purchase is
			// reported as failed.
			this.pay.checkBillingClient(new GoogleClient.GoogleClientListener() {
				@Override
				public void onConnectFailed() {
					Log.e("Failed to link to Google Store during consumption execution");
					pay.notifyPayFailed("Failed to link to Google Store during consumption execution");
				}

				@Override
				public void onConnectSuccess(BillingClient client) {
					// Only purchaseState 0.0 counts as paid; any other value, including the -1.0
					// default, reports that no valid product was found.
					if (0.0 == purchaseState) {//PAY SUCCESS
						// The consume starts when either state is 0.0, and it is not waited for:
						// success is reported below straight away, whatever the consume result.
						if (0.0 == acknowledgementState || 0.0 == consumptionState) {
							ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							client.consumeAsync(consumeParams,
								new ConsumeResponseListener() {
									// This count belongs to this listener only. A failed consume
									// retries through a new connection check while the count is
									// below 3, so up to three retries follow the first attempt,
									// and failed reconnects are dropped silently.
									public int retryCount = 0; //防止无限设置重试

									@Override
									public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											Log.i("handleINAPPPurchase onConsumeResponse: 消费成功 ,purchaseToken=" + purchaseToken);
										} else {
											Log.e("handleINAPPPurchase onConsumeResponse: responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
											if (retryCount < 3) {
												final ConsumeResponseListener consumeListener = this;
												pay.checkBillingClient(new GoogleClient.GoogleClientListener() {

													@Override
													public void onConnectFailed() {
													}
													@Override
													public void onConnectSuccess(BillingClient client) {
														client.consumeAsync(consumeParams, consumeListener);
													}
												});
											}
											retryCount++;
										}
									}
								}
							);
						}
						Log.i("handleINAPPPurchase confirmPurchase");
						String purchaseToken = purchase.getPurchaseToken();
						// The token key marks the purchase as already processed; if it is present,
						// the result becomes a failure report.
						boolean existPurchasedToken = pay.activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).contains(purchaseToken);
						if (existPurchasedToken) {
							Log.i("handleINAPPPurchase existPurchasedToken is true");
							pay.notifyPayFailed("The product has been verified");
						} else {
							Log.i(this + "handleINAPPPurchase Pay Success " + pay.listener);
							// With no listener, the success is neither reported nor recorded, so a
							// later response for the same token can still succeed.
							if (null != pay.listener) {
								EasyOrder easyOrder = new EasyOrder();
								easyOrder.setState(true);
								easyOrder.setProductID(productId);
								easyOrder.setCpOrderID(profileId);
								Log.i("handleINAPPPurchase onPaySuccess=" + easyOrder);
								pay.listener.onPaySuccess(easyOrder);

								// 将Token保存到缓存，表示已核实
								GooglePay.saveVerifiedToken(pay, purchase.getPurchaseToken());
							}
						}
					} else {
						Log.e("No valid product found");
						pay.notifyPayFailed("No valid product found");
					}
				}
			});
		} else {
			Log.e("handlePurchase getInAppPurchases onResponse is not successful: " + response.message());
			pay.notifyPayFailed(response.message());
		}
	}
}
