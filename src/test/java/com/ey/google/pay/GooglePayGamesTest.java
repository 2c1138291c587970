/*
 * Checks GooglePay's Play Games login and saved-game path against the Games stubs, whose state is
 * static. initAndLogin runs init with the save_game and auto_data flags, idles the main looper so
 * the product query answers, drops that answer, then calls login. With save_game off, login
 * reports an empty user and no games helper is made. With it on, the player signs in. Snapshots
 * saved through the plugin, picked on the saved-games screen, or loaded on sign-in then come back
 * as snapshot callbacks.
 */
package com.ey.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.StubBillingClient;
import com.ey.google.pay.tools.GoogleSaveGame;
import com.ey.sdk.base.model.EasyParams;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GooglePayGamesTest {
	Activity activity;
	GooglePay pay;
	final Events events = new Events();

	@Before
	public void setUp() {
		// The save-game singleton, the sign-in flag and the saved snapshots are static, and would
		// otherwise carry over from the previous test.
		GoogleSaveGame.instance = null;
		GamesSignInClient.signedIn = false;
		SnapshotsClient.saved.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pay = new GooglePay();
		pay.billingClient = new StubBillingClient(pay);
		pay.onCreate(activity);
		pay.setChannelListener(events);
	}

	void initAndLogin(boolean saveGame, boolean autoData) {
		EasyParams params = new EasyParams();
		params.put("save_game", String.valueOf(saveGame));
		params.put("auto_data", String.valueOf(autoData));
		pay.init(activity, params);
		shadowOf(Looper.getMainLooper()).idle();
		events.queue.clear(); // the product query's answer
		pay.login();
	}

	@Test
	public void loginWithoutSaveGameReportsAnEmptyUser() throws Exception {
		initAndLogin(false, false);
		assertEquals("login::", events.next());
		assertNull(pay.gamesHelper);
	}

	@Test
	public void loginSignsInToPlayGamesAndResumeSignsInAgain() throws Exception {
		initAndLogin(true, false);
		assertEquals("login:local_player:Local Player", events.next());
		assertTrue(GoogleSaveGame.getInstance().isSignedIn());
		pay.onResume();
		assertEquals("login:local_player:Local Player", events.next());
	}

	@Test
	public void savedGameComesBackToTheGame() throws Exception {
		initAndLogin(true, false);
		// Drops the login callback, so the next one read is the snapshot.
		events.next();
		pay.saveSnapshot("level=3");
		// Lets the save finish on the main looper before the load starts.
		shadowOf(Looper.getMainLooper()).idle();
		pay.loadSnapshot();
		assertEquals("snapshot:level=3", events.next());
	}

	@Test
	public void autoDataLoadsTheSaveOnSignIn() throws Exception {
		SnapshotsClient.saved.put(GoogleSaveGame.SNAPSHOT_NAME, "coins=7".getBytes(StandardCharsets.UTF_8));
		initAndLogin(true, true);
		String first = events.next();
		String second = events.next();
		// The login and snapshot callbacks may come in either order, so both are checked together.
		assertTrue(first + second, (first + second).contains("snapshot:coins=7"));
	}

	@Test
	public void chosenSnapshotFromTheSavedGamesScreenIsLoaded() throws Exception {
		initAndLogin(true, false);
		events.next();
		SnapshotsClient.saved.put("slot2", "slot=2".getBytes(StandardCharsets.UTF_8));
		pay.showSnapshot();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSaveGame.RC_SAVED_GAMES, started.requestCode);
		// Acts as the user picking slot2 on the saved-games screen, which answers through
		// onActivityResult with the request code the plugin used.
		pay.onActivityResult(started.requestCode, Activity.RESULT_OK,
			new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("slot2")));
		assertEquals("snapshot:slot=2", events.next());
	}

	@Test
	public void notSignedInShowsTheTipAndSignsInThroughTheHelper() throws Exception {
		initAndLogin(false, false);
		events.next();
		pay.loadSnapshot();
		assertEquals("Please sign in to Google Play Games first.", ShadowToast.getTextOfLatestToast());
		// With save_game off, the tip is shown and no callback follows.
		assertTrue(events.queue.isEmpty());

		initAndLogin(true, false);
		events.next();
		// Forces the signed-out state after a good login. Saving then shows the tip, starts a new
		// sign-in and writes nothing.
		GoogleSaveGame.getInstance().signedIn = false;
		pay.saveSnapshot("level=4");
		assertEquals("Please sign in to Google Play Games first.", ShadowToast.getTextOfLatestToast());
		assertEquals("login:local_player:Local Player", events.next());
		assertTrue(SnapshotsClient.saved.isEmpty());
	}
}
