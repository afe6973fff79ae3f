/*
 * Exposes Facebook SDK login, sharing, Graph API calls, interstitial ads and gaming payloads to
 * JavaScript through JSCall, with replies sent by c.done. init must run first: it activates app
 * events, sets the enabled flag that most entry points check, and registers one login callback on
 * a shared CallbackManager. The host activity has to forward results to onActivityResult so that
 * login and share dialog outcomes reach that manager. Login keeps the pending call in a static
 * field until the callback answers it, and interstitials are kept in a static map under
 * caller-chosen ids between init, show and release.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.GamingPayload;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.evdero.shared.Android;
import com.evdero.shared.Events;
import com.evdero.shared.JSCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal"})
public class Facebook {
    private static final String TAG = "FacebookImpl";

    // False until init succeeds, and set false when activating app events throws; most entry
    // points then answer result false without touching the SDK.
    private static boolean enabled;

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    private static CallbackManager callbackManager;
    // Only one login can be pending; a second login call before the first finishes replaces it,
    // and only the newer call gets the answer.
    private static JSCall lastLoginRequest;
    // Interstitials by caller-chosen id; an entry lives from interstitialInit until
    // interstitialRelease.
    private final static HashMap<String, Interstitial> interstitials = new HashMap<>();

    // Returns false and leaves enabled false if activating app events throws anything, including a
    // missing SDK class; the rest of the setup then never runs.
    public static boolean init(Application application) {
        try {
            AppEventsLogger.activateApp(application);
            enabled = true;
        } catch (Throwable e) {
            enabled = false;
            return false;
        }

        // Check for test ids on logcat
        AdSettings.addTestDevice("30708eb07728d4c6e16f2a091d5d82f2");
        AdSettings.addTestDevice("6beb2bb93d1d58b1949202860589399c");
        AdSettings.addTestDevice("F12DC3AE3D95ED85ED068BE9764DBCBB");

        // Facebook token callback config
        callbackManager = CallbackManager.Factory.create();
        // Each outcome answers the pending login once and clears it, so callbacks that arrive with
        // no pending call do nothing.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if(lastLoginRequest != null) {
                    sendToken(lastLoginRequest, loginResult.getAccessToken());
                    lastLoginRequest = null;
                }
            }
            @Override public void onCancel() {
                if(lastLoginRequest != null) {
                    HashMap<String, Object> output = new HashMap<>();
                    output.put("error", "facebook login cancelled");
                    lastLoginRequest.done(output);
                    lastLoginRequest = null;
                }
            }
            @Override public void onError(FacebookException exception) {
                if(lastLoginRequest != null) {
                    HashMap<String, Object> output = new HashMap<>();
                    output.put("error", "facebook login error " + exception.toString());
                    lastLoginRequest.done(output);
                    lastLoginRequest = null;
                }
            }
        });

        return true;
    }

    // Does nothing before a successful init, since callbackManager is only created there.
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(callbackManager != null && enabled) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void getAuthToken(JSCall c) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        sendToken(c, AccessToken.getCurrentAccessToken());
    }

    public static void login(JSCall c, Activity activity) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        int count = 0;
        // Reads keys permission0 through permission99 and skips any absent key; e.g. permission0
        // email and permission5 public_profile give a list of two.
        while(count != 100) {
            String perm = c.getString("permission" + count, "-missing-");
            if(!perm.equals("-missing-")) {
                permissions.add(perm);
            }
            count++;
        }

        // Stored before login starts so the registered callback can find the call to answer.
        lastLoginRequest = c;
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    // A null token still gets an answer, with empty token, expiration and userID strings.
    private static void sendToken(JSCall c, AccessToken accessToken){
        HashMap<String, Object> output = new HashMap<>();
        if(accessToken != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // UTC makes the literal Z suffix in the pattern accurate.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            output.put("token", accessToken.getToken());
            output.put("expiration", sdf.format(accessToken.getExpires()));
            output.put("userID", accessToken.getUserId());
        } else {
            output.put("token", "");
            output.put("expiration", "");
            output.put("userID", "");
        }
        c.done(output);
    }

    public static void shareLink(final JSCall c, final Activity activity) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        // A missing url falls back to a fixed placeholder address.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(c.getString("url", "http://missingurl.com"))).build();
        // inmessenger true opens the Messenger dialog; otherwise the share dialog reports success,
        // cancelled or error through c.
        if(c.getBool("inmessenger", false)) {
            MessageDialog.show(activity, content);
        } else {
            ShareDialog shareDialog = new ShareDialog(activity);
            // Registered on the shared callbackManager, so the outcome arrives only once
            // onActivityResult forwards the dialog's result.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    c.done("result", "success");
                }

                @Override
                public void onCancel() {
                    c.done("result", "cancelled");
                }

                @Override
                public void onError(FacebookException error) {
                    c.done("result", "error", "error", error.toString());
                }
            });
            shareDialog.show(content);
        }
    }

    public static void interstitialInit(JSCall c, Activity activity) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        String id = c.getString("id", "");
        String placementId = c.getString("placementid", "");
        // A second init with an id already in use keeps the existing ad and only logs.
        Interstitial anInterstitial = interstitials.get(id);
        if(anInterstitial == null) {
            // The new Interstitial starts loading at once and keeps c, so all its later ad events
            // are reported on this init call.
            interstitials.put(id, new Interstitial(c, placementId, activity));
        } else {
            Log.e(TAG, "Already initialized interstitial with id: " + id);
        }
    }

    public static void interstitialShow(JSCall c) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        String id = c.getString("id", "");
        Interstitial anInterstitial = interstitials.get(id);
        if(anInterstitial != null) {
            anInterstitial.show();
        } else {
            Log.e(TAG, "Unknown interstitial. id: " + id);
        }
    }

    public static void interstitialRelease(JSCall c) {
        if(!enabled) {
            c.done("result", false);
            return;
        }
        String id = c.getString("id", "");
        Interstitial anInterstitial = interstitials.get(id);
        if(anInterstitial != null) {
            anInterstitial.destroy();
            // Removing the entry lets a later interstitialInit reuse the same id.
            interstitials.remove(id);
        }
    }

    // Turns ad listener events into event replies on the call that created it.
    public static class Interstitial implements InterstitialAdListener
    {
        private final InterstitialAd ad;
        private final JSCall c;
        public Interstitial(final JSCall c, String placementId, Activity activity){
            this.c = c;
            ad = new InterstitialAd(activity, placementId);
            // Loading starts with this object as listener, so adloaded or error follows through c.
            ad.loadAd(
                    ad.buildLoadAdConfig()
                            .withAdListener(this)
                            .build());
        }

        public void show(){
            ad.show();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            c.done("event", "adclosed");
        }

        /**
         * The displayed event is not reported to the caller.
         */
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            c.done("event", "error", "message", adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            c.done("event", "adloaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            c.done("event", "adclicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            c.done("event", "loggingImpression");
        }

        public void destroy() {
            ad.destroy();
        }
    }

    // Asks the Graph API for the current user's app-scoped ids and replies with the one whose app
    // id matches appId. For example, data holding an entry with id u1 and app.id A answers userId
    // u1 when appId is A; no match answers result false with a message.
    public static void getFbAccountUserIdForAppId(final JSCall c) {
        String appId = c.getString("appId", "");
        // An empty appId is rejected before the enabled check.
        if(appId.isEmpty() || !enabled) {
            c.done("result", false);
            return;
        }

        Bundle params = new Bundle();
        params.putString("app", appId);
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/ids_for_business", params, HttpMethod.GET,
                response -> {
                    FacebookRequestError error = response.getError();
                    if(error != null) {
                        c.done("result",  false, "error", error.getErrorMessage());
                        return;
                    }

                    try {
                        // requireNonNull turns a response without a JSON body into a
                        // NullPointerException, which the catch below answers as an error.
                        JSONArray jsonData = Objects.requireNonNull(response.getJSONObject()).getJSONArray("data");
                        long count = jsonData.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = jsonData.getJSONObject(i);
                            JSONObject app_part = jsonObject.getJSONObject("app");
                            String fb_user_id = jsonObject.getString("id");
                            String app_id = app_part.getString("id");
                            if (app_id.equals(appId)) {
                                c.done("result", true, "userId", fb_user_id);
                                return;
                            }
                        }
                        c.done("result", false, "error", "No matching application ID could be found for migration");
                    } catch (NullPointerException | JSONException e) {
                        e.printStackTrace();
                        c.done("result", false, "error", e.getLocalizedMessage());
                    }
                });
        graphRequest.executeAsync();
    }

    public static void graphAPI(final JSCall c) {
        if(!enabled) {
            c.done("result", false);
            return;
        }

        String endPoint = c.getString("endpoint", "");
        Bundle params = Utils.convertJsonToBundle(c.getJSONObject("params"));
        HttpMethod httpMethod = null;
        // The method name is matched case-insensitively: post gives POST, while an unknown name
        // leaves httpMethod null and falls back to GET.
        String method = c.getString("method", "GET");
        try {
            httpMethod = HttpMethod.valueOf(method.toUpperCase());
        }catch (Exception ignored){
        }
        if(httpMethod == null) httpMethod = HttpMethod.GET;

        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), endPoint, params, httpMethod, response -> {
            // On success the whole response JSON is returned; any error is replaced by one fixed
            // message.
            if(response.getError() == null)
                c.done("result", response.getJSONObject());
            else
                c.done("result", false, "error", "invalid response from Facebook Graph API");
        });
        graphRequest.executeAsync();
    }

    // Reads the payload stored by loadPayload into the delegate. Invalid JSON resets the
    // delegate's payload instead of keeping partial data. onPayload fires only when
    // hasResizeHappenned reports true, and the delegate's payload is invalidated right after
    // firing.
    public static void restorePayload(GameDelegate delegate) {
        if (!enabled) {
            return;
        }

        // The delegate's payload is reset before any new one is read.
        delegate.initFBPayload();

        String payloadAsString = GamingPayload.getPayload();
        if (payloadAsString != null) {
            try {
                delegate.setFBPayload(JSCall.toMap(new JSONObject(payloadAsString)));
            } catch (JSONException e) {
                delegate.initFBPayload();
            }
            if(delegate.hasResizeHappenned()) {
                Events.fireEvent("onPayload", delegate.getFBPayload());
                delegate.invalidadeFBPayload();
            }
        }
    }

    // Runs without checking enabled; a found token is answered in the same shape as getAuthToken,
    // and failure or error answers result false.
    public static void checkExpressLogin(JSCall c, Activity activity) {
        LoginManager.getInstance().retrieveLoginStatus(activity.getApplication(), new LoginStatusCallback() {
            @Override
            public void onCompleted(AccessToken accessToken) {
                sendToken(c, accessToken);
            }

            @Override
            public void onFailure() {
                c.done("result", false);
            }

            @Override
            public void onError(Exception exception) {
                // The error is tracked, and the call is answered as a failure.
                Android.trackError("Error on attempting Facebook Express Login: " + exception);
                c.done("result", false);
            }
        });
    }

    // Must run with the launch intent before restorePayload, which reads what this stores.
    public static void loadPayload(Intent intent) {
        GamingPayload.loadPayloadFromIntent(intent);
    }

    // Reports result true only when the Facebook app's package can be looked up on the device.
    public static void facebookAppAvailable(JSCall call, Activity activity) {
        if(!enabled) {
            call.done("result", false);
            return;
        }
        PackageInfo packageInfo = null;
        boolean hasApplication = false;

        PackageManager packageManager = activity.getPackageManager();

        try {
            packageInfo = packageManager.getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Facebook package was not found.");
        }

        if (packageInfo != null) {
            hasApplication = true;
            Log.i(TAG, "Facebook package found.");
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("result", hasApplication);
        call.done(result);
    }
}
