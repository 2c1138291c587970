/*
 * Drives a GooglePay channel end to end under Robolectric, with a stub billing client and a local
 * verification server, and prints every callback and return value. It plays the SDK core by
 * implementing IChannelListener. It steps through init, login, product query, payment, saves,
 * review, store, share and resume. It then gives an ecpm manager a run of ad tries and shows.
 */
package com.ey.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StubBillingClient;
import com.ey.google.pay.GooglePay;
import com.ey.google.pay.server.VerificationServer;
import com.ey.sdk.base.ecpm.EcpmLevelManager;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.AdInstType;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The example (see README): does the SDK core's and the ad code's part, under Robolectric, and prints
 * what each call gives back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost implements IChannelListener {

	static void print(String line) {
		System.out.println("[example] " + line);
	}

	static void idle() {
		// Runs every task posted to the main looper, so async callbacks land before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void onLoginResult(UserInfo userInfo) {
		print("onLoginResult " + userInfo);
	}

	@Override
	public void onQueryResult(String productType, boolean success) {
		print("onQueryResult " + productType + " " + success);
	}

	@Override
	public void onPaySuccess(EasyOrder order) {
		print("onPaySuccess " + order);
	}

	@Override
	public void onPayFailed(EasyOrder order, String msg) {
		print("onPayFailed " + msg);
	}

	@Override
	public void onSnapshotLoaded(String snapshot) {
		print("onSnapshotLoaded " + snapshot);
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GooglePay pay = new GooglePay();
		StubBillingClient billing = new StubBillingClient(pay);
		billing.addProduct("coins_100", BillingClient.ProductType.INAPP, "100 Coins", "A bag of coins", "$0.99", 990000, "USD");
		billing.addProduct("no_ads", BillingClient.ProductType.INAPP, "No Ads", "Removes ads", "$2.99", 2990000, "USD");
		billing.addProduct("vip_month", BillingClient.ProductType.SUBS, "VIP", "VIP for a month", "$4.99", 4990000, "USD");
		VerificationServer server = new VerificationServer(billing, "YOUR_SIGNATURE_KEY");
		// Set before init and before any billing call.
		pay.billingClient = billing;

		EasyParams params = new EasyParams();
		// The keys give the server address, comma-separated product ids for each type, and two
		// save-game flags.
		params.put("base_url", server.baseUrl());
		params.put("productInapp", "coins_100,no_ads");
		params.put("productSub", "vip_month");
		params.put("save_game", "true");
		params.put("auto_data", "true");
		print("verification server at " + server.baseUrl());

		pay.onCreate(activity);
		// The listener is set before init, so any callback from init already has a receiver.
		pay.setChannelListener(this);
		pay.init(activity, params);
		idle();
		pay.login();
		idle();
		pay.queryProducts();
		idle();
		print("getProductInfo -> " + pay.getProductInfo());
		EasyOrder order = new EasyOrder();
		order.setProductID("coins_100");
		order.setCpOrderID("order-1");
		print("pay " + order);
		pay.pay(order);
		idle();
		print("getAllSubInfo -> \"" + pay.getAllSubInfo() + "\"");
		pay.saveSnapshot("level=3;coins=250");
		idle();
		pay.loadSnapshot();
		idle();
		pay.showReviewAlert();
		idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EasySDK");
		// showReviewAlert's outcome is read back as the last line logged under the SDK tag.
		print("showReviewAlert -> " + logs.get(logs.size() - 1).msg);
		pay.startAppStore("");
		// Each started() call takes the next started intent, so the calls must follow their
		// actions in order.
		print("startAppStore -> " + started(activity));
		pay.shareText("Play with me");
		// The started intent carries the share intent in EXTRA_INTENT, and that intent's text is
		// printed.
		print("shareText -> " + shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		pay.skipSub();
		print("skipSub -> " + started(activity));
		pay.onResume();
		idle();
		// Only the payment part needs the verification server, so it stops here.
		server.stop();

		EcpmLevelManager ecpm = EcpmLevelManager.getInstance();
		ecpm.init(activity);
		EasyParams adParams = new EasyParams();
		adParams.put("AUTO_BIDDING", "true");
		adParams.put("INTER_VIDEO_POS_ID", "inter_default");
		adParams.put("NEW_INTER_VIDEO_POS_ID", "inter_new_user");
		adParams.put("NATIVE_INTERS_POS_ID", "native_default");
		ecpm.initParams(adParams);
		// Five tries, with a show recorded at i = 0, 2 and 4: that is three IntersVideo shows at
		// 0.004 against five tries.
		for (int i = 0; i < 5; i++) {
			ecpm.onTryShow();
			if (i % 2 == 0) {
				ecpm.recordShow(AdInstType.IntersVideo, 0.004f);
			}
		}
		print("getEcpmKeyword -> " + ecpm.getEcpmKeyword());
		print("getPosId IntersVideo -> " + ecpm.getPosId(AdInstType.IntersVideo));
		print("getPosId NativeInters -> \"" + ecpm.getPosId(AdInstType.NativeInters) + "\"");
	}

	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives the action and data, plus the target package when one is set; an intent with no
		// package adds nothing.
		return intent.getAction() + " " + intent.getDataString() + (intent.getPackage() == null ? "" : " (" + intent.getPackage() + ")");
	}
}
