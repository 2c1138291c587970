/*
 * Drives EcpmLevelManager through its counters, stored state and keyword rules, using StoreUtils
 * values and EasySDK log lines as evidence. Each start() builds a fresh manager on the same stored
 * state, so calling it again acts like an app restart. window() runs a batch of tries, some with
 * shown ads. A keyword comes once five tries have gathered, after which the counts restart. The
 * level then moves with the show rate against a target of 70, is forced down after three tries
 * with no interstitial ready, and is wiped when AUTO_BIDDING is off.
 */
package com.ey.sdk.base.ecpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.control.UgAdControl;
import com.ey.sdk.base.model.AdInstType;
import com.ey.sdk.base.model.AdType;
import com.ey.sdk.base.model.EasyParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EcpmLevelManagerTest {
	static final String KEYWORD_3_5 = "ecpm_nativeinters_level:ecpm_3.5,ecpm_fullscreen_level:ecpm_3.5";
	Context context;
	EcpmLevelManager manager;

	@Before
	public void setUp() {
		// Both singletons keep state across tests, so each test starts with new ones.
		UgAdControl.instance = null;
		AdKeywordStore.instance = null;
		context = RuntimeEnvironment.getApplication();
	}

	// The SDK's ad code: init, then the params with AUTO_BIDDING and the pos ids.
	EcpmLevelManager start(boolean autoBidding) {
		manager = new EcpmLevelManager();
		manager.init(context);
		EasyParams params = new EasyParams();
		params.put("AUTO_BIDDING", String.valueOf(autoBidding));
		params.put("INTER_VIDEO_POS_ID", "inter_low");
		params.put("H1_INTER_VIDEO_POS_ID", "inter_h1");
		params.put("H4_NATIVE_INTERS_POS_ID", "native_h4");
		params.put("NEW_INTER_VIDEO_POS_ID", "inter_new");
		manager.initParams(params);
		return manager;
	}

	EcpmLevelManager startKnownUser() {
		// A stored total of earlier tries makes the manager treat the user as known rather than
		// new.
		StoreUtils.putInt(context, "try_show_all", 20);
		return start(true);
	}

	void window(int tries, int shows, float revenueEach) {
		for (int i = 0; i < tries; i++) {
			manager.onTryShow();
			if (i < shows) {
				manager.recordShow(AdInstType.IntersVideo, revenueEach);
			}
		}
	}

	boolean tracked(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasySDK")) {
			// The trailing space keeps one event name from matching a longer one that starts with
			// it.
			if (item.msg.startsWith("track event platform:10 name:" + event + " ")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initLoadsStoredStateAndAutoBiddingOpensTheLevel() {
		start(true);
		assertTrue(manager.newUser);
		assertTrue(manager.isLevelOpen());

		StoreUtils.putInt(context, "try_show_all", 5);
		StoreUtils.putInt(context, "try_show_count", 3);
		StoreUtils.putBoolean(context, "lt_is_level_open", false);
		start(true);
		assertFalse(manager.newUser);
		assertEquals(3, manager.tryShowCount);
		assertFalse("stored remote config keeps the level off", manager.isLevelOpen());
	}

	@Test
	public void triesShowsAndRevenueAreCountedAndStored() {
		startKnownUser();
		window(3, 2, 0.002f);
		assertEquals(3, StoreUtils.getInt(context, "try_show_count", 0));
		// The all-time total adds this window's 3 tries to the 20 stored by startKnownUser. The 2
		// shows at 0.002 sum to 0.004.
		assertEquals(23, StoreUtils.getInt(context, "try_show_all", 0));
		assertEquals(2, StoreUtils.getInt(context, "show_count", 0));
		assertEquals(0.004f, StoreUtils.getFloat(context, "ecpm_all", 0), 1e-6);

		// Restarting with the level off reloads the stored count of 3, and a further try leaves it
		// there.
		start(false);
		manager.onTryShow();
		assertEquals("nothing counts with the level off", 3, manager.tryShowCount);
	}

	@Test
	public void keywordIsComputedStoredAndReportedAfterShowMinCountTries() {
		startKnownUser();
		window(4, 4, 0.0035f);
		assertEquals("too few tries", "", manager.getEcpmKeyword());
		// The fifth try closes the window. The 4 shows of 0.0035 give 3.5, the revenue per show
		// times 1000, which is stored as the save value and written as level 3.5.
		manager.onTryShow();
		assertEquals(KEYWORD_3_5, manager.getEcpmKeyword());
		assertEquals(KEYWORD_3_5, StoreUtils.getString(context, "ecpm_keyword"));
		assertEquals(3.5f, StoreUtils.getFloat(context, "ecpm_save_value", 0), 1e-4);
		assertTrue(tracked("lt_event"));
		assertTrue(tracked("user_ecpm_first"));
		assertEquals("the window restarts", 0, manager.tryShowCount + manager.showCount);
		assertEquals(0f, manager.ecpmAll, 0);
	}

	@Test
	public void levelStepsUpOrDownWithTheShowRate() {
		UgAdControl.getInstance().readyTypes.add(AdType.Inters); // no forced change here
		startKnownUser();
		window(5, 4, 0.0035f);
		// Sets the starting level of 3.5. Each later window moves it by at most one step of 0.5 at
		// this level.
		manager.getEcpmKeyword();
		window(5, 5, 0.001f); // rate 100 against 70: one step up
		assertEquals("ecpm_nativeinters_level:ecpm_4.0,ecpm_fullscreen_level:ecpm_4.0", manager.getEcpmKeyword());
		window(10, 7, 0.001f); // rate 70: within one targetShowLevel of the target, no change
		assertEquals("ecpm_nativeinters_level:ecpm_4.0,ecpm_fullscreen_level:ecpm_4.0", manager.getEcpmKeyword());
		window(5, 1, 0.001f); // rate 20: one step down
		assertEquals(KEYWORD_3_5, manager.getEcpmKeyword());
	}

	@Test
	public void threeTriesWithNoIntersReadyForceTheKeyword() {
		startKnownUser();
		window(5, 4, 0.0035f);
		manager.getEcpmKeyword();
		// Three tries with no show and nothing ready force the stored keyword one step down, from
		// 3.5 to 3.0, without the window reaching five tries.
		window(3, 0, 0);
		assertEquals("ecpm_nativeinters_level:ecpm_3.0,ecpm_fullscreen_level:ecpm_3.0", AdKeywordStore.getInstance().keyword);

		UgAdControl.getInstance().readyTypes.add(AdType.Inters);
		window(3, 0, 0);
		assertEquals("not forced while an interstitial is ready", "ecpm_nativeinters_level:ecpm_3.0,ecpm_fullscreen_level:ecpm_3.0", AdKeywordStore.getInstance().keyword);
		// These tries still count; only the forced change is skipped.
		assertEquals(3, manager.tryShowCount);
	}

	@Test
	public void newUserStepsDownToZeroOnForcedChanges() {
		start(true);
		// A new user has no level yet, so each forced change steps through the new-user keywords:
		// middle, then low, then level 0. After that the user is no longer new.
		window(3, 0, 0);
		assertEquals("middle_ecpm", AdKeywordStore.getInstance().keyword);
		window(3, 0, 0);
		assertEquals("low_ecpm", AdKeywordStore.getInstance().keyword);
		window(3, 0, 0);
		assertEquals("ecpm_nativeinters_level:ecpm_0,ecpm_fullscreen_level:ecpm_0", AdKeywordStore.getInstance().keyword);
		assertFalse(manager.newUser);
		assertEquals(9, StoreUtils.getInt(context, "try_show_all", 0));
	}

	@Test
	public void levelOffWipesTheLevelAndKeyword() {
		startKnownUser();
		window(5, 4, 0.0035f);
		manager.getEcpmKeyword();
		// Restarting with AUTO_BIDDING off clears the stored keyword and save value, yet the
		// keyword call still gives the last 3.5 keyword.
		start(false);
		assertEquals(KEYWORD_3_5, manager.getEcpmKeyword());
		assertEquals("", StoreUtils.getString(context, "ecpm_keyword"));
		assertEquals(0f, StoreUtils.getFloat(context, "ecpm_save_value", 1), 0);
	}

	@Test
	public void posIdFollowsTheLevelBucketOrTheNewUserIds() {
		start(true);
		// A new user gets the NEW_ id. No native id is given for new users, so that call gives an
		// empty string.
		assertEquals("inter_new", manager.getPosId(AdInstType.IntersVideo));
		assertEquals("", manager.getPosId(AdInstType.NativeInters));
		startKnownUser();
		assertEquals("inter_low", manager.getPosId(AdInstType.IntersVideo));
		// Known users pick an id by save value: 0 gives the plain low id, 4 the H1 id and 45 the
		// H4 id.
		manager.ecpmSaveValue = 4;
		assertEquals("inter_h1", manager.getPosId(AdInstType.IntersVideo));
		manager.ecpmSaveValue = 45;
		assertEquals("native_h4", manager.getPosId(AdInstType.NativeInters));
		start(false);
		assertEquals("", manager.getPosId(AdInstType.IntersVideo));
	}

	@Test
	public void waterfallIsReportedOncePerType() {
		startKnownUser();
		manager.reportWaterfall(AdInstType.IntersVideo, "wf_a");
		assertTrue(tracked("lt_waterfall_intersvideo"));
		ShadowLog.clear();
		manager.reportWaterfall(AdInstType.IntersVideo, "wf_b");
		assertFalse(tracked("lt_waterfall_intersvideo"));
		manager.reportWaterfall(AdInstType.NativeInters, "wf_c");
		assertTrue(tracked("lt_waterfall_nativeinters"));
	}

	@Test
	public void remoteConfigIsAppliedStoredAndReported() throws Exception {
		startKnownUser();
		manager.applyRemoteConfig(new JSONObject("{\"lt_target_show_rate\":80,\"lt_target_show_level\":5,\"lt_show_min_count\":8,\"other\":1}"));
		assertEquals(80f, StoreUtils.getFloat(context, "lt_target_show_rate", 0), 0);
		assertEquals(5f, manager.targetShowLevel, 0);
		assertEquals(8, StoreUtils.getInt(context, "lt_show_min_count", 0));
		// Keys the manager knows are stored and tracked, and other is left out of the reported
		// data.
		assertFalse(manager.ecpmData.has("other"));
		assertTrue(tracked("lt_event"));
		manager.applyRemoteConfig(new JSONObject("{\"lt_is_level_open\":false}"));
		assertFalse(manager.isLevelOpen());
		assertFalse(StoreUtils.getBoolean(context, "lt_is_level_open", true));
	}

	@Test
	public void networkErrorsPauseCountingUntilCleared() {
		startKnownUser();
		// Connection and host errors stop tries from counting. A plain no fill lets counting
		// resume, but a device with no active network leaves the network marked unavailable.
		manager.updateAvailability(AdInstType.IntersVideo, "failed to connect :443");
		manager.onTryShow();
		manager.updateAvailability(AdInstType.IntersVideo, "Unable to resolve host \"ads\"");
		manager.onTryShow();
		assertEquals(0, manager.tryShowCount);
		manager.updateAvailability(AdInstType.IntersVideo, "no fill");
		manager.onTryShow();
		assertEquals(1, manager.tryShowCount);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		manager.updateAvailability(AdInstType.IntersVideo, "no fill");
		assertFalse(manager.networkAvailable);
	}

	@Test
	public void levelRulesStepAndCap() {
		startKnownUser();
		float[] values = {3.7f, 3.2f, 7.9f, 16.5f, 20f, 44f, 62f, 95f};
		String[] levels = {"3.5", "3.0", "7.5", "15.0", "18.0", "39.0", "60.0", "80.0"};
		for (int i = 0; i < values.length; i++) {
			manager.ecpmSaveValue = values[i];
			// The pairs show values rounding down to a level, in coarser steps as values grow,
			// with 95 held at 80.0.
			assertEquals("for " + values[i], levels[i], manager.ecpmLevelString());
		}
		manager.showCount = 6;
		manager.tryShowCount = 10;
		// 6 shows in 10 tries is a 60% rate, and -1 fits (60 − 70) / 10. The capped rate of 100
		// below gives (100 − 70) / 10 = 3.
		assertEquals(-1f, manager.calcShowLevel(), 1e-5);
		assertEquals("one step of 1 down between 8 and 18", 9f, manager.computeNewEcpm(10), 1e-5);
		manager.showCount = 12;
		assertEquals("the rate is capped at 100", 3f, manager.calcShowLevel(), 1e-5);
		assertEquals("never above the real eCPM", 10f, manager.computeNewEcpm(10), 1e-5);
		manager.showCount = 0;
		assertEquals(0f, manager.calcShowLevel(), 0);
	}
}
