/*
 * Manages one Google Play Games connection for the app and answers the JSCall that started it.
 * initialize checks Play services, replaces a client bound to another activity, and starts an
 * asynchronous connect. The nested GoogleClient then handles the connection callbacks and launches
 * sign-in resolution on failure. It reconnects when the activity result for requestCodeSignIn is
 * forwarded through onActivityResult. avaliable and getClient let other code use the client only
 * while it is connected.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdero.shared.JSCall;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

@SuppressWarnings("FieldCanBeLocal")
public class GooglePlay {


    private static final String TAG = "FRVR-GooglePlay-Handler";

    /**
     * The single shared client; null until initialize succeeds with Play services present.
     */
    private static GoogleClient client;


    /**
     * Used both when starting sign-in resolution and when filtering forwarded activity results,
     * which is how a result is routed back to GoogleClient.
     */
    private final static int requestCodeSignIn = 2124;


    /**
     * Initializes the Google Play Game services client and connects to Game services.
     *
     * @param call     The callback to respond on completion.
     * @param activity The main activity being used.
     */
    @SuppressWarnings("unused")
    public static void initialize(JSCall call, Activity activity) {
        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (statusCode == ConnectionResult.SUCCESS) {
            // A client made for an earlier, recreated activity is let go, so that its dialogs
            // target the current activity.
            if (client != null && client.activity != activity) {
                client.client.disconnect();
                client = null;
            }
            if (client == null) {
                // The call is answered now with connecting and kept by the client, which answers
                // it again with connected from onConnected.
                client = new GoogleClient(call, activity);
                client.client.connect();
                call.done("result", "connecting");
            } else {
                // A second initialize from the same activity does not reconnect, even if the
                // earlier connect is still pending or has failed.
                call.done("result", "alreadyinitialized");
            }
        } else {
            call.done("result", "notavaliable");
        }
    }

    /**
     * Checks if GooglePlay is available and initialized and useable.
     *
     * @return True if all checks out.
     */
    public static boolean avaliable() {
        // Logs and returns false when initialize was never called; otherwise returns true only
        // while the client reports it is connected.
        if (client == null) {
            Log.e(TAG, "Please ensure you call Host.GooglePlay.Initialize() before you call any Google Play related methods.");
            return false;
        }
        return client.client != null && client.client.isConnected();
    }

    /**
     * Returns the active GoogleApiClient, if there is one.
     *
     * @return If client is ready and active, will return GoogleApiClient. Otherwise null.
     */
    @Nullable
    public static GoogleApiClient getClient() {
        // Returns null while connecting or after a disconnect, so callers must check avaliable or
        // the result.
        if (client != null && client.client != null) {
            if (client.client.isConnected()) {
                return client.client;
            }
        }
        return null;
    }

    public static void onActivityResult(int requestCode, int resultCode) {
        // Other request codes are ignored here, and nothing happens if no client exists yet.
        if (requestCode == GooglePlay.requestCodeSignIn) {
            if (client != null) {
                client.onActivityResult(requestCode, resultCode);
            }
        }
    }

    public static void onStart() {

    }

    public static void onStop() {

    }


    /**
     * Holds the JSCall and activity from initialize, registers itself for both connection
     * callbacks and requests the games scope on the built client.
     */
    private static class GoogleClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @NonNull
        private final JSCall call;

        @NonNull
        private final Activity activity;

        @NonNull
        private final GoogleApiClient client;

        /**
         * True while a resolution launched by onConnectionFailed awaits its activity result;
         * further failures during that time are ignored.
         */
        private boolean resolvingConnectionFailure = false;

        public GoogleClient(@NonNull JSCall call, @NonNull Activity activity) {
            this.call = call;
            this.activity = activity;
            this.client = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }


        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.i(TAG, "GPS onConnected");
            call.done("result", "connected");
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.i(TAG, "GPS onConnectionSuspended");
        }

        public void onActivityResult(int requestCode, int resultCode) {
            Log.i(TAG, "GPS onActivityResult(" + requestCode + ", " + resultCode + ")");
            if (requestCode == GooglePlay.requestCodeSignIn) {
                // Cleared first so that a failure after the reconnect below can start a new
                // resolution.
                resolvingConnectionFailure = false;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user resolved the problem, so the client connects again, leading to
                        // onConnected or another onConnectionFailed.
                        client.connect();
                        break;
                    case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                        makeSimpleDialog(activity, activity.getString(R.string.app_misconfigured)).show();
                        break;
                    case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                        makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed)).show();
                        break;
                    case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                        makeSimpleDialog(activity, activity.getString(R.string.license_failed)).show();
                        break;
                    default:
                        // Other result codes, such as a cancelled sign-in, show the standard
                        // dialog for the current Play services status, with a fallback when none
                        // is returned.
                        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                        int errorCode = api.isGooglePlayServicesAvailable(activity);
                        Dialog errorDialog = api.getErrorDialog(activity, errorCode, requestCode, null);
                        if (errorDialog != null) {
                            errorDialog.show();
                        } else {
                            Log.e(TAG, "No standard error dialog available. Making fallback dialog.");
                            makeSimpleDialog(activity, activity.getString(R.string.sign_in_failed)).show();
                        }
                        break;
                }
            }
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            Log.i(TAG, "GPS Failed: Result: " + result.hasResolution() + " - ...");
            if (!resolvingConnectionFailure) {
                resolvingConnectionFailure = true;
                if (result.hasResolution()) {
                    try {
                        // The result of this screen returns through the activity's
                        // onActivityResult, which must forward it to GooglePlay.onActivityResult
                        // to clear the flag.
                        result.startResolutionForResult(activity,
                                GooglePlay.requestCodeSignIn);
                    } catch (IntentSender.SendIntentException e) {
                        // There was an error with the resolution intent. Try again.
                        client.connect();
                        resolvingConnectionFailure = false;
                    }
                } else {
                    // No resolution exists: an error dialog is shown and the flag is cleared at
                    // once, because no activity result will follow.
                    int errorCode = result.getErrorCode();
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, GooglePlay.requestCodeSignIn);
                    if (errorDialog != null) {
                        errorDialog.show();
                    } else {
                        Dialog dialog = makeSimpleDialog(activity, "Could not initialize google play game services");
                        dialog.show();
                    }
                    resolvingConnectionFailure = false;
                }
            }

        }

        public static Dialog makeSimpleDialog(@NonNull Activity activity, @NonNull String text) {
            // The OK button has no listener, so it only dismisses the dialog.
            return (new AlertDialog.Builder(activity)).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
        }
    }

}
