/*
 * Collects each channel callback from the payment code as one string in a blocking queue, so tests
 * can assert callbacks in order with plain string equality. Tests read them one at a time through
 * next(), and some also read or clear the queue directly.
 */
package com.ey.google.pay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The SDK core's part in the tests: each channel callback becomes one line.
class Events implements IChannelListener {
	final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

	// The next callback; the main looper runs meanwhile, since Play's tasks answer there.
	String next() throws InterruptedException {
		// Up to 100 rounds of idling and a 100 ms poll, which is the 10 s in the failure message.
		// Idling comes first so anything posted to the main looper runs before the queue is
		// checked.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String event = queue.poll(100, TimeUnit.MILLISECONDS);
			if (event != null) {
				return event;
			}
		}
		throw new AssertionError("no callback within 10 s");
	}

	@Override
	public void onLoginResult(UserInfo userInfo) {
		queue.add("login:" + userInfo.userID + ":" + userInfo.userName);
	}

	@Override
	public void onQueryResult(String productType, boolean success) {
		queue.add("query:" + productType + ":" + success);
	}

	@Override
	public void onPaySuccess(EasyOrder order) {
		queue.add("paySuccess:" + order.getProductID() + ":" + order.getCpOrderID());
	}

	@Override
	public void onPayFailed(EasyOrder order, String msg) {
		queue.add("payFailed:" + msg);
	}

	@Override
	public void onSnapshotLoaded(String snapshot) {
		queue.add("snapshot:" + snapshot);
	}
}
