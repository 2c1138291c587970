// Stand-in for Play Games Services v2 (not served here): only what GamesSignInHelper and GoogleSaveGame call.
// The player is not signed in until signIn(), which always succeeds here (no sign-in screen).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
	public static boolean signedIn;

	public Task<AuthenticationResult> isAuthenticated() {
		return Tasks.forResult(new AuthenticationResult(signedIn));
	}

	public Task<AuthenticationResult> signIn() {
		signedIn = true;
		return Tasks.forResult(new AuthenticationResult(true));
	}
}
