/*
 * Asks the Play in-app review API to show a rating prompt, and counts in shared preferences how
 * many times the prompt was requested without completing. initialize must run before show, because
 * it opens the preferences that show reads and writes.
 */
package com.evdero.baseutils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.shared.JSCall;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.HashMap;

public class GoogleRateGamePlugin {

    static ReviewManager manager;
    public static final String RATE_CTA_ATTEMPTS = "RATE_CTA_ATTEMPTS";
    private static SharedPreferences sharedPreferences;

    public static void initialize(JSCall call, AppCompatActivity activity){
        if (manager == null){
            // The preferences file is named after the package and opened only on the first
            // initialize.
            sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            manager = ReviewManagerFactory.create(activity);
        }

        HashMap<String, Object> response = new HashMap<>();

        // Returns the stored attempt count, 0 when none was saved, together with the result flag.
        int attempts = sharedPreferences.getInt(RATE_CTA_ATTEMPTS, 0);
        response.put("tried_attempts",  attempts);
        response.put("result", manager != null);

        call.done(response);
    }

    public static void show(final JSCall call, final AppCompatActivity activity) {
        // Counted before the request: a stored 2 becomes 3 and stays 3 if the review request
        // fails.
        final int attempts = sharedPreferences.getInt(RATE_CTA_ATTEMPTS, 0) + 1;
        sharedPreferences.edit().putInt(RATE_CTA_ATTEMPTS, attempts).apply();

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Completion is moved to the UI thread before the review flow is launched from the
        // activity.
        request.addOnCompleteListener(task -> activity.runOnUiThread(() -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Any completion of the flow answers true and resets the count to 0.
                flow.addOnCompleteListener(task2 -> {
                    call.done("result", true);
                    sharedPreferences.edit().putInt(RATE_CTA_ATTEMPTS, 0).apply();
                });
            } else {
                // There was some problem, continue regardless of the result.
                call.done("result", false);
            }
        }));
    }
}
