// Stand-in for Play Games Services v2 (not served here): only what GamesSignInHelper and GoogleSaveGame call.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
	public static void initialize(Context context) {
		// nothing to set up here
	}
}
