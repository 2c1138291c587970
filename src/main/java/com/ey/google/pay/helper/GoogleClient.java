/*
 * Holds the callback interface for work that needs a connected BillingClient; a failed connection
 * goes to onConnectFailed.
 */
package com.ey.google.pay.helper;

import com.android.billingclient.api.BillingClient;

/**
 * Work that waits for the shared billing connection (see GooglePay.checkBillingClient).
 */
public class GoogleClient {

	public interface GoogleClientListener {
		void onConnectSuccess(BillingClient client);

		void onConnectFailed();
	}
}
