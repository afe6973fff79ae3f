/*
 * Forwards an analytics event from a JSCall to the Facebook AppEventsLogger. The event name and
 * each String parameter's key and value are translated through three static lookup tables, which
 * the static block fills once. The event is then logged and the call is answered. The logger is
 * created lazily on the first call and reused afterwards.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.evdero.shared.JSCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEvent {
    /**
     * Maps caller-facing event names to the names passed to logEvent; names not listed here are
     * logged unchanged.
     */
    private static final Map<String, String> appEventNames = new HashMap<>();
    /**
     * Maps caller-facing parameter keys to logged keys, for example CURRENCY to fb_currency.
     */
    private static final Map<String, String> appEventParameterNames = new HashMap<>();
    /**
     * Translates yes and no for the two flag parameters checked in logCustomEvent.
     */
    private static final Map<String, String> appEventParameterValues = new HashMap<>();

    static {
        appEventNames.put("ACHIEVED_LEVEL", "fb_mobile_level_achieved");
        appEventNames.put("AD_CLICK", "AdClick");
        appEventNames.put("AD_IMPRESSION", "AdImpression");
        appEventNames.put("ADDED_PAYMENT_INFO", "fb_mobile_add_payment_info");
        appEventNames.put("ADDED_TO_CART", "fb_mobile_add_to_cart");
        appEventNames.put("ADDED_TO_WISHLIST", "fb_mobile_add_to_wishlist");
        appEventNames.put("COMPLETED_REGISTRATION", "fb_mobile_complete_registration");
        appEventNames.put("COMPLETED_TUTORIAL", "fb_mobile_tutorial_completion");
        appEventNames.put("CONTACT", "Contact");
        appEventNames.put("CUSTOMIZE_PRODUCT", "CustomizeProduct");
        appEventNames.put("DONATE", "Donate");
        appEventNames.put("FIND_LOCATION", "FindLocation");
        appEventNames.put("INITIATED_CHECKOUT", "fb_mobile_initiated_checkout");
        appEventNames.put("RATED", "fb_mobile_rate");
        appEventNames.put("SCHEDULE", "Schedule");
        appEventNames.put("SEARCHED", "fb_mobile_search");
        appEventNames.put("SPENT_CREDITS", "fb_mobile_spent_credits");
        appEventNames.put("START_TRIAL", "StartTrial");
        appEventNames.put("SUBMIT_APPLICATION", "SubmitApplication");
        appEventNames.put("SUBSCRIBE", "Subscribe");
        appEventNames.put("UNLOCKED_ACHIEVEMENT", "fb_mobile_achievement_unlocked");
        appEventNames.put("VIEWED_CONTENT", "fb_mobile_content_view");

        appEventParameterNames.put("AD_TYPE", "ad_type");
        appEventParameterNames.put("CONTENT", "fb_content");
        appEventParameterNames.put("CONTENT_ID", "fb_content_id");
        appEventParameterNames.put("CONTENT_TYPE", "fb_content_type");
        appEventParameterNames.put("CURRENCY", "fb_currency");
        appEventParameterNames.put("DESCRIPTION", "fb_description");
        appEventParameterNames.put("LEVEL", "fb_level");
        appEventParameterNames.put("MAX_RATING_VALUE", "fb_max_rating_value");
        appEventParameterNames.put("NUM_ITEMS", "fb_num_items");
        appEventParameterNames.put("ORDER_ID", "fb_order_id");
        appEventParameterNames.put("PAYMENT_INFO_AVAILABLE", "fb_payment_info_available");
        appEventParameterNames.put("REGISTRATION_METHOD", "fb_registration_method");
        appEventParameterNames.put("SEARCH_STRING", "fb_search_string");
        appEventParameterNames.put("SUCCESS", "fb_success");

        appEventParameterValues.put("yes", "1");
        appEventParameterValues.put("no", "0");
    }

    private static AppEventsLogger eventsLogger;

    public static void logCustomEvent(JSCall jsCall, Activity activity) {
        // Built from the activity of the first call only; later calls reuse it even if a different
        // activity is passed.
        if (eventsLogger == null) {
            eventsLogger = AppEventsLogger.newLogger(activity);
        }

        String eventName = jsCall.getString("event", "");
        // keys() is called on this without a null check, so a null result here would throw.
        JSONObject eventParameters = jsCall.getJSONObject("params");

        if (FacebookEvent.appEventNames.containsKey(eventName)) {
            eventName = FacebookEvent.appEventNames.get(eventName);
        }

        Bundle bundle = new Bundle();

        // Example: event ADDED_TO_CART with params {"CURRENCY":"USD","NUM_ITEMS":3} logs
        // fb_mobile_add_to_cart with fb_currency="USD"; NUM_ITEMS is left out because its value is
        // not a String.
        for (Iterator<String> iter = eventParameters.keys(); iter.hasNext();) {
            String key = iter.next();

            // A JSONException skips just this key; the remaining parameters are still processed.
            try {
                Object raw = eventParameters.get(key);

                // Only String values are copied; numbers, booleans and nested objects are dropped
                // without notice.
                if (raw instanceof String) {
                    String value = (String) raw;

                    // Keys are renamed before the flag check, so both SUCCESS and fb_success
                    // receive the yes/no translation.
                    if (FacebookEvent.appEventParameterNames.containsKey(key)) {
                        key = FacebookEvent.appEventParameterNames.get(key);
                    }

                    // Only the flags fb_success and fb_payment_info_available take yes and no
                    // as 1 and 0.
                    if (("fb_success".equals(key) || "fb_payment_info_available".equals(key))
                            && FacebookEvent.appEventParameterValues.containsKey(value)) {
                        value = FacebookEvent.appEventParameterValues.get(value);
                    }

                    if (key != null && value != null) {
                        bundle.putString(key, value);
                    }
                }
            } catch (JSONException e) {
            }
        }

        eventsLogger.logEvent(eventName, bundle);

        // The reply is the string "true", sent after logging whatever parameters were kept.
        jsCall.done("result", "true");
    }
}
