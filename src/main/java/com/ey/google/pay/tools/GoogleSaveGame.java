/*
 * Keeps one shared instance that holds the activity, the sign-in state and the listener for loaded
 * data. init must run before any snapshot call, because every call gets the snapshots client
 * through the activity. GamesSignInHelper calls onSignedIn, which takes over the helper's channel
 * listener and, when autoData is set, loads the default save. A save chosen in the system picker
 * comes back through onActivityResult and is loaded by name.
 */
package com.ey.google.pay.tools;

import android.app.Activity;
import android.content.Intent;

import com.ey.google.pay.core.internal.GamesSignInHelper;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.nio.charset.StandardCharsets;

/**
 * Play Games 云存档: one saved game, written and read through the snapshots client once the
 * player is signed in.
 */
public class GoogleSaveGame {
	/**
	 * The request code for the picker; onActivityResult ignores results that carry any other code.
	 */
	public static final int RC_SAVED_GAMES = 9009;
	public static final String SNAPSHOT_NAME = "EasyGameSave";

	public static GoogleSaveGame instance;
	public Activity activity;
	public boolean autoData; // 登录成功后自动读取存档
	/**
	 * Only onSignedIn sets it, and nothing here clears it.
	 */
	public boolean signedIn;
	public IChannelListener listener; // 读取的存档交给游戏

	public static GoogleSaveGame getInstance() {
		if (instance == null) {
			instance = new GoogleSaveGame();
		}
		return instance;
	}

	public void init(Activity activity, boolean autoData) {
		this.activity = activity;
		this.autoData = autoData;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void onSignedIn(GamesSignInHelper helper) {
		signedIn = true;
		// The listener comes from the helper, so loaded data has nowhere to go before the first
		// sign-in.
		listener = helper.channelListener;
		if (autoData) {
			loadSnapshotData();
		}
	}

	public void showSigninMsg(GamesSignInHelper helper) {
		// A missing string resource gives an empty toast, and sign-in starts either way.
		ResourceUtils.showTipStr(activity, ResourceUtils.getString(activity, "R.string.please_sign_in"));
		helper.signIn();
	}

	public void saveSnapshotData(final String data) {
		final SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
		// Opening with create set to true makes the snapshot on the first save, and conflicts
		// resolve to the most recently modified copy.
		client.open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
			.addOnSuccessListener(result -> {
				Snapshot snapshot = result.getData();
				// writeBytes replaces the contents, and the metadata is committed unchanged.
				snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));
				client.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
				Log.i("saveSnapshotData done");
			})
			.addOnFailureListener(e -> Log.e("saveSnapshotData failed: " + e));
	}

	public void loadSnapshotData() {
		loadSnapshot(SNAPSHOT_NAME);
	}

	public void showSnapshot() {
		// A picker titled Saved games, with no add or delete buttons, showing at most one
		// snapshot.
		PlayGames.getSnapshotsClient(activity).getSelectSnapshotIntent("Saved games", false, false, 1)
			.addOnSuccessListener(intent -> activity.startActivityForResult(intent, RC_SAVED_GAMES))
			.addOnFailureListener(e -> Log.e("showSnapshot failed: " + e));
	}

	// 存档选择界面的结果：读取选中的存档
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SAVED_GAMES && null != data && data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
			SnapshotMetadata metadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
			loadSnapshot(metadata.getUniqueName());
		}
	}

	private void loadSnapshot(String name) {
		PlayGames.getSnapshotsClient(activity).open(name, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
			.addOnSuccessListener(result -> {
				try {
					// The contents are read whole and decoded as UTF-8, the same encoding the save
					// uses.
					String data = new String(result.getData().getSnapshotContents().readFully(), StandardCharsets.UTF_8);
					Log.i("loadSnapshot " + data);
					if (null != listener) {
						listener.onSnapshotLoaded(data);
					}
				} catch (Exception e) {
					Log.e("loadSnapshot read failed: " + e);
				}
			})
			.addOnFailureListener(e -> Log.e("loadSnapshot failed: " + e));
	}
}
