// Stand-in for Play Games Services v2 (not served here): only what GamesSignInHelper and GoogleSaveGame call.
// The signed-in player is one local player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
	public Task<Player> getCurrentPlayer() {
		if (!GamesSignInClient.signedIn) {
			return Tasks.forException(new IllegalStateException("not signed in"));
		}
		return Tasks.forResult(new Player("local_player", "Local Player"));
	}
}
