// Stand-in for Google Play's billing service, which needs a Play Store that is not here. Like the
// real client it answers later, on the main thread. It connects at once, answers product details
// from the catalogue it is given (the store listing), and ends every billing flow unpaid
// (USER_CANCELED) unless a test's own call to payNextFlow() came first. It keeps the purchases it
// made, and marks them consumed or acknowledged.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubBillingClient extends BillingClient {

	public static class Record {
		public String token;
		public String productId;
		public String type;
		public String profileId;
		public long expiryTimeMillis;
		public boolean consumed;
		public boolean acknowledged;
	}

	public final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
	public final List<Record> records = new CopyOnWriteArrayList<>();
	public long subscriptionMillis = 30L * 24 * 3600 * 1000; // length of a subscription bought here
	private final PurchasesUpdatedListener listener;
	private int state = ConnectionState.DISCONNECTED;
	private boolean payNext;
	private final Handler main = new Handler(Looper.getMainLooper());

	public StubBillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public void addProduct(String productId, String type, String name, String description, String formattedPrice, long priceMicros, String currency) throws JSONException {
		JSONObject price = new JSONObject().put("formattedPrice", formattedPrice).put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency);
		JSONObject json = new JSONObject().put("productId", productId).put("type", type).put("name", name)
			.put("title", name).put("description", description);
		if (ProductType.SUBS.equals(type)) {
			price.put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0);
			json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("basePlanId", "monthly")
				.put("offerIdToken", "offer-" + productId).put("offerTags", new JSONArray())
				.put("pricingPhases", new JSONArray().put(price))));
		} else {
			json.put("oneTimePurchaseOfferDetails", price);
		}
		catalogue.put(productId, new ProductDetails(json.toString()));
	}

	// A test's own call: the next billing flow ends in a purchase.
	public void payNextFlow() {
		payNext = true;
	}

	public Record find(String token) {
		for (Record r : records) {
			if (r.token.equals(token)) {
				return r;
			}
		}
		return null;
	}

	public Purchase purchaseOf(Record r) {
		try {
			return new Purchase(new JSONObject().put("productId", r.productId).put("purchaseToken", r.token)
				.put("purchaseState", 0).put("acknowledged", r.acknowledged).toString(), "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	@Override
	public void startConnection(BillingClientStateListener stateListener) {
		// The real client passes through CONNECTING and can report a setup failure such as
		// BILLING_UNAVAILABLE. Here the state is CONNECTED before the callback, and the answer is
		// always OK.
		state = ConnectionState.CONNECTED;
		main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
	}

	@Override
	public boolean isReady() {
		return state == ConnectionState.CONNECTED;
	}

	@Override
	public int getConnectionState() {
		return state;
	}

	@Override
	public void endConnection() {
		state = ConnectionState.CLOSED;
	}

	@Override
	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
		List<ProductDetails> found = new ArrayList<>();
		for (Object o : params.zza()) {
			QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) o;
			ProductDetails details = catalogue.get(product.zza());
			if (details != null && details.getProductType().equals(product.zzb())) {
				found.add(details);
			}
		}
		main.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
	}

	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!payNext) {
			main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
			return result(BillingResponseCode.OK, "");
		}
		payNext = false;
		ProductDetails details = ((BillingFlowParams.ProductDetailsParams) params.zzf().get(0)).zza();
		Record r = new Record();
		r.token = UUID.randomUUID().toString();
		r.productId = details.getProductId();
		r.type = details.getProductType();
		r.profileId = params.zzc();
		if (ProductType.SUBS.equals(r.type)) {
			r.expiryTimeMillis = System.currentTimeMillis() + subscriptionMillis;
		}
		records.add(r);
		main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchaseOf(r))));
		return result(BillingResponseCode.OK, "");
	}

	@Override
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
		Record r = find(params.getPurchaseToken());
		boolean owned = r != null && !r.consumed;
		if (owned) {
			r.consumed = true;
			r.acknowledged = true; // consuming acknowledges too
		}
		main.post(() -> consumeListener.onConsumeResponse(owned ? result(BillingResponseCode.OK, "")
			: result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.getPurchaseToken()));
	}

	@Override
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
		Record r = find(params.getPurchaseToken());
		if (r != null) {
			r.acknowledged = true;
		}
		main.post(() -> ackListener.onAcknowledgePurchaseResponse(r != null ? result(BillingResponseCode.OK, "")
			: result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.")));
	}

	@Override
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
		List<Purchase> held = new ArrayList<>();
		for (Record r : records) {
			if (r.type.equals(params.zza()) && !r.consumed) {
				held.add(purchaseOf(r));
			}
		}
		main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), held));
	}

	@Override
	public BillingResult isFeatureSupported(String feature) {
		// This method and the ones below throw UnsupportedOperationException, where the real
		// client answers with a result or calls its listener.
		throw new UnsupportedOperationException();
	}

	@Override
	public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
		throw new UnsupportedOperationException();
	}
}
