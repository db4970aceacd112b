// Stand-in for the Play Games leaderboards (no games service here). j keeps each player's best
// score on each leaderboard, and the leaderboard screen's Intent carries the id and that score.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games {
	public static final Leaderboards j = new Leaderboards();

	private Games() {
	}

	public static final class Leaderboards {
		public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
		public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
		public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
		public static final String EXTRA_SCORE = "score";

		private final Map<GoogleApiClient, Map<String, Long>> bestScores = new WeakHashMap<>();

		private Leaderboards() {
		}

		/** Submits a score; the leaderboard keeps the best one. */
		public void a(final GoogleApiClient client, final String leaderboardId, final long score) {
			// Kept in memory per client here; the library sends the score to the games service
			// instead.
			bestScores.computeIfAbsent(client, c -> new HashMap<>()).merge(leaderboardId, score, Math::max);
		}

		/** The Intent of one leaderboard's screen. */
		public Intent a(final GoogleApiClient client, final String leaderboardId) {
			final Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
			final Long best = bestScores.getOrDefault(client, Map.of()).get(leaderboardId);
			if (best != null) intent.putExtra(EXTRA_SCORE, best.longValue());
			return intent;
		}

		/** The Intent of the screen of all leaderboards. */
		public Intent a(final GoogleApiClient client) {
			return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
		}
	}
}
