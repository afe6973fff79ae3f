// Stand-in for the Google Mobile Ads SDK (see AdService): there is no service to start or set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {}

    public static void initialize(Context context) {}
}
