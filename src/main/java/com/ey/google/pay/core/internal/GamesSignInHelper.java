/*
 * Signs the player into Play Games and reports who they are. signIn first asks whether the player
 * is already authenticated, and starts an interactive sign-in only when they are not. On success
 * GoogleSaveGame is told first, then the current player is fetched and passed to channelListener.
 * All three fields must be set before signIn, and signInClient is used without a check.
 */
package com.ey.google.pay.core.internal;

import android.app.Activity;

import com.ey.google.pay.tools.GoogleSaveGame;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.UserInfo;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;

// Play Games 登录: checks the sign-in, signs in where needed, and reports the player.
public class GamesSignInHelper {
	public Activity activity;
	public IChannelListener channelListener;
	public GamesSignInClient signInClient;

	public void signIn() {
		signInClient.isAuthenticated().addOnCompleteListener(task -> {
			if (isAuthenticated(task)) {
				onSignedIn();
				return;
			}
			Log.i("Play Games not signed in, start signIn");
			signInClient.signIn().addOnCompleteListener(signInTask -> {
				if (isAuthenticated(signInTask)) {
					onSignedIn();
				} else {
					Log.e("Play Games signIn failed");
				}
			});
		});
	}

	private static boolean isAuthenticated(Task<AuthenticationResult> task) {
		// The success check comes first because getResult on a failed task throws.
		return task.isSuccessful() && task.getResult().isAuthenticated();
	}

	private void onSignedIn() {
		Log.i("Play Games signed in");
		GoogleSaveGame.getInstance().onSignedIn(this);
		PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(task -> {
			UserInfo userInfo = new UserInfo();
			// A failed player fetch still reports, with an empty UserInfo.
			if (task.isSuccessful()) {
				userInfo.userID = task.getResult().getPlayerId();
				userInfo.userName = task.getResult().getDisplayName();
			} else {
				Log.e("Play Games getCurrentPlayer failed: " + task.getException());
			}
			if (null != channelListener) {
				channelListener.onLoginResult(userInfo);
			}
		});
	}
}
