// Stand-in for Play Games Services v2 (not served here): only what GamesSignInHelper and GoogleSaveGame call.
// Saved games live in this process: a commit keeps the bytes under the snapshot's name, and open
// hands them back.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
	public static final Map<String, byte[]> saved = new HashMap<>();

	public static class DataOrConflict<T> {
		private final T data;

		DataOrConflict(T data) {
			this.data = data;
		}

		public T getData() {
			return data;
		}
	}

	/**
	 * Ignores conflictPolicy and never yields a conflict; the real client can, and then getData
	 * returns null.
	 */
	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		if (!saved.containsKey(fileName) && !createIfNotFound) {
			return Tasks.forException(new IllegalStateException("no snapshot " + fileName));
		}
		byte[] bytes = saved.containsKey(fileName) ? saved.get(fileName) : new byte[0];
		return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(fileName), new SnapshotContents(bytes))));
	}

	/**
	 * Ignores change, unlike the real client, which applies its description and played time to the
	 * metadata.
	 */
	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		try {
			saved.put(snapshot.getMetadata().getUniqueName(), snapshot.getSnapshotContents().readFully());
		} catch (IOException e) {
			return Tasks.forException(e);
		}
		return Tasks.forResult(snapshot.getMetadata());
	}

	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SELECT_SNAPSHOT"));
	}
}
