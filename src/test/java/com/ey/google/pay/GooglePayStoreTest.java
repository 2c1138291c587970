/*
 * Checks GooglePay's Play Store helpers under Robolectric, where no Play Store is installed, by
 * reading the intents the activity started and the EasySDK log. Only onCreate runs before each
 * call, with no billing client or listener set.
 */
package com.ey.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayStoreTest {
	Activity activity;
	GooglePay pay;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pay = new GooglePay();
		pay.onCreate(activity);
	}

	@Test
	public void reviewWithoutPlayStoreEndsInItsFailureBranch() {
		pay.showReviewAlert();
		// showReviewAlert's result comes through the main looper, so idling lets it reach the
		// branch that logs showReviewAlertFail.
		shadowOf(Looper.getMainLooper()).idle();
		boolean failed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasySDK")) {
			// One matching log entry is enough, and later entries never reset the flag.
			failed |= item.msg.equals("showReviewAlertFail");
		}
		assertTrue(failed);
	}

	@Test
	public void skipSubOpensThePlaySubscriptionsPage() {
		pay.skipSub();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
	}

	@Test
	public void appStoreOpensTheGivenPackageOrTheAppItself() {
		pay.startAppStore("com.example.other");
		Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.other", other.getDataString());
		// The package pins the intent to the Play Store app.
		assertEquals("com.android.vending", other.getPackage());
		// An empty package name falls back to this app's own listing.
		pay.startAppStore("");
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
			shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareSendsTheStoreLinkAndNothingForAnEmptyMessage() {
		pay.shareText("");
		assertNull(shadowOf(activity).getNextStartedActivity());
		pay.shareText("hello");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Google Play:\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName(),
			send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
