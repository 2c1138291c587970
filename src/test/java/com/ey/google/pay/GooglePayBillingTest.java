/*
 * Runs GooglePay's purchase path against StubBillingClient and a local VerificationServer, and
 * checks the callbacks that reach Events. Each test first calls init, which expects the in-app
 * product query and then the subscription query to report success. A paid flow goes from pay()
 * through the stub's purchase update to server verification. It then goes to consumption for
 * in-app products or acknowledgement for subscriptions, and ends in paySuccess. A replay, bad
 * signature, unknown token or expired subscription ends in payFailed instead. The stub ends a flow
 * unpaid unless payNextFlow() is called before pay().
 */
package com.ey.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StubBillingClient;
import com.ey.google.pay.net.NetWorkUtils;
import com.ey.google.pay.server.VerificationServer;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GooglePayBillingTest {
	Activity activity;
	GooglePay pay;
	StubBillingClient billing;
	VerificationServer server;
	final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pay = new GooglePay();
		// The stub reports purchase updates to the same GooglePay object, as Play's client does to
		// its listener.
		billing = new StubBillingClient(pay);
		billing.addProduct("coins", BillingClient.ProductType.INAPP, "Coins", "100 coins", "$0.99", 990000, "USD");
		billing.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "10 gems", "$1.99", 1990000, "USD");
		billing.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "VIP month", "$4.99", 4990000, "USD");
		// The server checks purchases against the stub's records and the key it is given. A server
		// made with another key makes verification fail as Unauthorized.
		server = new VerificationServer(billing, "YOUR_SIGNATURE_KEY");
		// The stub is put in place before onCreate. The last test clears it to null to see how the
		// plugin fares without it.
		pay.billingClient = billing;
		pay.onCreate(activity);
		pay.setChannelListener(events);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void init(String baseUrl) throws Exception {
		EasyParams params = new EasyParams();
		params.put("base_url", baseUrl);
		params.put("productInapp", "coins,gems");
		params.put("productSub", "vip");
		pay.init(activity, params);
		assertEquals("query:inapp:true", events.next());
		assertEquals("query:sub:true", events.next());
	}

	static EasyOrder order(String productId, String cpOrderId) {
		EasyOrder order = new EasyOrder();
		order.setProductID(productId);
		order.setCpOrderID(cpOrderId);
		return order;
	}

	@Test
	public void initFetchesEveryProductAndGivesTheirInfo() throws Exception {
		init(server.baseUrl());
		String info = pay.getProductInfo();
		assertTrue(info, info.contains("{\"id\":\"coins\",\"price\":\"$0.99\",\"des\":\"100 coins\",\"name\":\"Coins\",\"type\":\"inapp\",\"priceCurrencyCode\":\"USD\"}"));
		assertTrue(info, info.contains("{\"id\":\"vip\",\"price\":\"$4.99\",\"des\":\"VIP month\",\"name\":\"VIP\",\"type\":\"subs\",\"priceCurrencyCode\":\"USD\"}"));
		pay.queryProducts();
		assertEquals("query:inapp:true", events.next());
		assertEquals("query:sub:true", events.next());
	}

	@Test
	public void paidProductIsVerifiedConsumedAndReportedOnce() throws Exception {
		init(server.baseUrl());
		billing.payNextFlow();
		pay.pay(order("gems", "cp-1"));
		assertEquals("paySuccess:gems:cp-1", events.next());
		StubBillingClient.Record record = billing.records.get(0);
		assertTrue(record.consumed);
		// Feeds the already consumed purchase back in, as a repeated Play update would. The plugin
		// must refuse it rather than report a second success.
		pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
			Collections.singletonList(billing.purchaseOf(record)));
		assertEquals("payFailed:The product has been verified", events.next());
	}

	@Test
	public void unpaidFlowAndUnknownProductFail() throws Exception {
		init(server.baseUrl());
		pay.pay(order("coins", "cp-1"));
		assertEquals("payFailed:Cancel payment", events.next());
		pay.pay(order("sword", "cp-2"));
		assertEquals("payFailed:Product not found: sword", events.next());
		// Neither failed call left a purchase behind: a canceled flow records nothing in the stub,
		// and the unknown product bought nothing either.
		assertTrue(billing.records.isEmpty());
	}

	@Test
	public void serverRefusesBadSignatureAndUnknownToken() throws Exception {
		VerificationServer otherKey = new VerificationServer(billing, "another key");
		try {
			init(otherKey.baseUrl());
			billing.payNextFlow();
			pay.pay(order("coins", "cp-1"));
			assertEquals("payFailed:Unauthorized", events.next());
		} finally {
			otherKey.stop();
		}
		// Points the static server URL back at the test's own server, since init above used the
		// other one.
		NetWorkUtils.baseUrl = server.baseUrl();
		// The token forged is in no stub record, so the server answers Not Found.
		pay.handlePurchase(new Purchase("{\"productId\":\"coins\",\"purchaseToken\":\"forged\"}", ""));
		assertEquals("payFailed:Not Found", events.next());
	}

	@Test
	public void subscriptionIsAcknowledgedAndRecorded() throws Exception {
		init(server.baseUrl());
		assertEquals("", pay.getAllSubInfo());
		billing.payNextFlow();
		pay.pay(order("vip", "cp-9"));
		assertEquals("paySuccess:vip:cp-9", events.next());
		assertTrue(billing.records.get(0).acknowledged);
		String subs = pay.getAllSubInfo();
		assertTrue(subs, subs.startsWith("[{\"productId\":\"vip\",") && subs.endsWith("\"active\":true}]"));
	}

	@Test
	public void expiredSubscriptionIsInvalid() throws Exception {
		init(server.baseUrl());
		// A negative length sets the bought subscription's expiry one minute before its purchase
		// time.
		billing.subscriptionMillis = -60000;
		billing.payNextFlow();
		pay.pay(order("vip", "cp-9"));
		assertEquals("payFailed:Subscription invalid", events.next());
		assertTrue(pay.getAllSubInfo().contains("\"active\":false"));
	}

	@Test
	public void resumeVerifiesPurchasesPlayStillHolds() throws Exception {
		init(server.baseUrl());
		// Added straight to the stub, as a purchase Play still holds from an earlier session.
		// onResume must find and verify it.
		billing.records.add(record("held-1", "coins", BillingClient.ProductType.INAPP, "cp-5"));
		pay.onResume();
		assertEquals("paySuccess:coins:cp-5", events.next());
		assertTrue(billing.records.get(0).consumed);
	}

	@Test
	public void subscriptionsHeldBeforeInitAreFetchedForSubInfo() throws Exception {
		// Held before init, so init's own purchase check verifies it and reports success after the
		// two query callbacks.
		billing.records.add(record("sub-1", "vip", BillingClient.ProductType.SUBS, "cp-7"));
		init(server.baseUrl());
		assertEquals("paySuccess:vip:cp-7", events.next());
		assertTrue(pay.getAllSubInfo().contains("\"productId\":\"vip\""));
		pay.querySubStatus();
		assertEquals("query:inapp:true", events.next());
		assertEquals("query:sub:true", events.next());
	}

	StubBillingClient.Record record(String token, String productId, String type, String profileId) {
		StubBillingClient.Record r = new StubBillingClient.Record();
		r.token = token;
		r.productId = productId;
		r.type = type;
		r.profileId = profileId;
		// An hour ahead, so a subscription record counts as active.
		r.expiryTimeMillis = System.currentTimeMillis() + 3600000;
		return r;
	}

	@Test
	public void withoutPlayStoreTheRealClientGivesUpAndPayFails() throws Exception {
		pay.billingClient = null;
		EasyParams params = new EasyParams();
		params.put("base_url", server.baseUrl());
		params.put("productInapp", "coins");
		pay.init(activity, params);
		pay.pay(order("coins", "cp-1"));
		assertEquals("payFailed:Failed to obtain product information", events.next());
		assertEquals(null, pay.billingClient);
	}
}
