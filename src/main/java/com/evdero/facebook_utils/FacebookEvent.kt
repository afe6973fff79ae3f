/*
 * Logs a custom app event through the Facebook SDK for the page, then reports success back through
 * NativeBridge. Three static tables translate page-side names into SDK ones: event names,
 * parameter names, and the yes/no values of two flag parameters. A name that is in no table passes
 * through unchanged. The logger is created lazily from the first activity passed in and is reused
 * by this instance afterwards.
 */
package com.evdero.facebook_utils

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

import com.facebook.appevents.AppEventsLogger
import com.evdero.baseutils.NativeBridge

class FacebookEvent {

    companion object {
        /**
         * Maps page-side event constants to SDK event names. An unknown event such as
         * "boss_beaten" is logged exactly as given.
         */
        private val appEventNames: MutableMap<String, String> = mutableMapOf();
        /**
         * A parameter key that is not listed here is sent under its original key.
         */
        private val appEventParameterNames: MutableMap<String, String> = mutableMapOf();
        /**
         * Consulted only for fb_success and fb_payment_info_available. Any other parameter keeps
         * "yes" or "no" word for word.
         */
        private val appEventParameterValues: MutableMap<String, String> = mutableMapOf();

        init {
            FacebookEvent.appEventNames.apply {
                put("ACHIEVED_LEVEL", "fb_mobile_level_achieved");
                put("AD_CLICK", "AdClick");
                put("AD_IMPRESSION", "AdImpression");
                put("ADDED_PAYMENT_INFO", "fb_mobile_add_payment_info");
                put("ADDED_TO_CART", "fb_mobile_add_to_cart");
                put("ADDED_TO_WISHLIST", "fb_mobile_add_to_cart");
                put("COMPLETED_REGISTRATION", "fb_mobile_complete_registration");
                put("COMPLETED_TUTORIAL", "fb_mobile_tutorial_completion");
                put("CONTACT", "Contact");
                put("CUSTOMIZE_PRODUCT", "CustomizeProduct");
                put("DONATE", "Donate");
                put("FIND_LOCATION", "FindLocation");
                put("INITIATED_CHECKOUT", "fb_mobile_initiated_checkout");
                put("RATED", "fb_mobile_rate");
                put("SCHEDULE", "Schedule");
                put("SEARCHED", "fb_mobile_search");
                put("SPENT_CREDITS", "fb_mobile_spent_credits");
                put("START_TRIAL", "StartTrial");
                put("SUBMIT_APPLICATION", "SubmitApplication");
                put("SUBSCRIBE", "Subscribe");
                put("UNLOCKED_ACHIEVEMENT", "fb_mobile_achievement_unlocked");
                put("VIEWED_CONTENT", "fb_mobile_content_view");
            }

            FacebookEvent.appEventParameterNames.apply {
                put("AD_TYPE", "ad_type");
                put("CONTENT", "fb_content");
                put("CONTENT_ID", "fb_content_id");
                put("CONTENT_TYPE", "fb_content_type");
                put("CURRENCY", "fb_currency");
                put("DESCRIPTION", "fb_description");
                put("LEVEL", "fb_level");
                put("MAX_RATING_VALUE", "fb_max_rating_value");
                put("NUM_ITEMS", "fb_num_items");
                put("ORDER_ID", "fb_order_id");
                put("PAYMENT_INFO_AVAILABLE", "fb_payment_info_available");
                put("REGISTRATION_METHOD", "fb_registration_method");
                put("SEARCH_STRING", "fb_search_string");
                put("SUCCESS", "fb_success");
            }

            FacebookEvent.appEventParameterValues.apply {
                put("yes", "1");
                put("no", "0");
            }
        }
    }

    private var eventsLogger: AppEventsLogger? = null;

    fun logCustomEvent(callbackId: String, event: String, parameters: HashMap<String, String>, activity: Activity, browser: WebView) {
        // Created once per instance from the first activity. Later calls reuse it even if a
        // different activity is passed.
        if (eventsLogger == null) {
            eventsLogger = AppEventsLogger.newLogger(activity);
        }

        var eventName: String? = event;
        if (FacebookEvent.appEventNames.containsKey(event)) {
            eventName = FacebookEvent.appEventNames.get(event);
        }

        val eventParams: Bundle = Bundle()
        // For example, {"CURRENCY": "USD", "score": "9"} becomes fb_currency=USD and score=9. Each
        // key fills its own bundle slot, so the map's iteration order does not affect the result.
        for (key in parameters.keys) {
            var paramName: String? = key;
            var paramValue: String? = parameters.get(key);
            // Because parameters is a HashMap, a key may map to null, and such entries are left
            // out of the bundle.
            if (paramValue == null) {
                continue;
            }

            if (FacebookEvent.appEventParameterNames.containsKey(key)) {
                paramName = FacebookEvent.appEventParameterNames.get(key)
            }

            // This applies only to the flags fb_success and fb_payment_info_available. For
            // example, {"LEVEL": "5", "SUCCESS": "yes"} is sent as fb_level=5, fb_success=1.
            if ((paramName == "fb_success" || paramName == "fb_payment_info_available") && FacebookEvent.appEventParameterValues.containsKey(paramValue)) {
                paramValue = FacebookEvent.appEventParameterValues.get(paramValue);
            }

            if (paramName != null && paramValue != null) {
                eventParams.putString(paramName, paramValue);
            }
        }

        // The !! cannot fail because the logger was set above if it was null. If logEvent throws,
        // the success callback below is never sent.
        eventsLogger!!.logEvent(eventName, eventParams);

        // A fresh bridge per call is enough because NativeBridge keeps only the WebView. The page
        // receives {"result":true} as the result.
        val nativeBridge = NativeBridge(browser);
        nativeBridge.callbackSuccess(callbackId, true);
    }
}
