// Stand-in for the Google Mobile Ads SDK (see AdService): an error with its AdRequest code.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
