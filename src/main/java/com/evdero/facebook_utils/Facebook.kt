/*
 * Holds process-wide Facebook SDK setup. onApplicationStart initializes the SDK if needed,
 * activates event logging and creates the shared CallbackManager. onActivityResult forwards
 * results to that manager; until the manager exists, forwarded results are dropped.
 */
package com.evdero.facebook_utils

import android.app.Application
import android.content.Intent

import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class Facebook {

    companion object {
        var callbackManager: CallbackManager? = null;

        fun isInitialized(): Boolean {
            return FacebookSdk.isFullyInitialized();
        }

        fun onApplicationStart(application: Application) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(application.applicationContext);
            }
            AppEventsLogger.activateApp(application);
            // Each call replaces the manager, so callbacks registered on an earlier manager no
            // longer receive forwarded results.
            callbackManager = CallbackManager.Factory.create();
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            callbackManager?.onActivityResult(requestCode, resultCode, data);
        }
    }
}
