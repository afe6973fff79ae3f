/*
 * Runs Facebook login for the page and turns the SDK outcome into a FacebookLoginResponse passed
 * to a Kotlin callback. Creating an instance registers an SDK callback with
 * Facebook.callbackManager, so this depends on onApplicationStart having created the manager.
 * Outcomes arrive only after activity results are forwarded through Facebook.onActivityResult.
 * login stores the caller's callback and starts the flow, while getAuthToken answers from the
 * current access token without logging in.
 */
package com.evdero.facebook_utils

import android.app.Activity

import com.facebook.AccessToken
import com.facebook.AuthenticationToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLogin {
    /**
     * Holds only the latest login caller. A second login before the first finishes sends the
     * result to the newer callback.
     */
    private var loginCallback: ((result: FacebookLoginResponse?) -> Unit)? = null

    init {
        registerCallbacks();
    }

    private fun registerCallbacks() {
        LoginManager.getInstance().registerCallback(Facebook.callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                processLoginCallback(true, result, null);
            }

            override fun onCancel() {
                processLoginCallback(false, null, null);
            }

            override fun onError(exception: FacebookException) {
                processLoginCallback(false, null, exception);
            }
        });
    }

    private fun processLoginCallback(success: Boolean, result: LoginResult?, error: FacebookException?) {
        when {
            success && result != null -> {
                loginCallback?.invoke(FacebookLoginResponse(result.accessToken, result.authenticationToken));
            }

            // A cancel arrives with no result and no exception. This branch and the error branch
            // build a response from a message string instead of tokens.
            !success && result == null && error == null -> {
                loginCallback?.invoke(FacebookLoginResponse("facebook login cancelled"))
            }

            !success && result == null && error != null -> {
                loginCallback?.invoke(FacebookLoginResponse("facebook login error: ${error.message}"));
            }

            else -> {
                // Reached only by a success without a result, which the three callbacks above
                // never produce.
                loginCallback?.invoke(FacebookLoginResponse("facebook login error: Unexpected State"));
            }
        }
    }

    /**
     * Passes null instead of a response when there is no access token, so callers must treat null
     * as no current login.
     */
    private fun callSafeCallback(accessToken: AccessToken?, authenticationToken: AuthenticationToken?, callback: (response: FacebookLoginResponse?) -> Unit) {
        if (accessToken != null) {
            callback(FacebookLoginResponse(accessToken, authenticationToken));
        }
        else {
            callback(null);
        }
    }

    fun getAuthToken(callback: (response: FacebookLoginResponse?) -> Unit) {
        // The authentication token is always null on this path.
        callSafeCallback(AccessToken.getCurrentAccessToken(), null, callback);
    }

    fun login(permissions: String, activity: Activity, callback: (result: FacebookLoginResponse?) -> Unit) {
        // Set before the flow starts, because the callback registered in init reads this field
        // when the SDK reports back.
        loginCallback = callback;
        print(permissions);
        // The page names the permissions as a comma-separated list, such as "email,public_profile".
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    fun logout() {
        LoginManager.getInstance().logOut()
    }
}
