package com.evdero.baseutils;

import android.app.Activity;
import android.content.Intent;

import com.evdero.shared.JSCall;
import com.google.android.gms.games.Games;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class GooglePlayGameServices {

    // Request code for leaderboard screens, increased on every launch. Their results are not read
    // here.
    private static int requestCtr = 0;

    /**
     * Submits a score to a specific leader-board.
     *
     * @param call The call carrying the leader-board id and the score.
     */

    public static void submitScore(JSCall call) {
        // Does nothing and sends no reply when not connected. A missing id defaults to "" and a
        // missing score to 0.
        if (GooglePlay.avaliable()) {
            String leaderboardID = call.getString("leaderboardid", "");
            long score = call.getLong("score", 0);
            Games.Leaderboards.submitScore(GooglePlay.getClient(), leaderboardID, score);
        }
    }

    /**
     * Shows a leader-board for the user to see.
     *
     * @param call     The call carrying the leader-board id.
     * @param activity The active MainActivity.
     */

    public static void showLeaderboard(JSCall call, Activity activity) {

        if (GooglePlay.avaliable()) {
            String leaderboardID = call.getString("leaderboardid", "");
            Intent intent = Games.Leaderboards.getLeaderboardIntent(GooglePlay.getClient(), leaderboardID);
            activity.startActivityForResult(intent, requestCtr++);
        }
    }
}
