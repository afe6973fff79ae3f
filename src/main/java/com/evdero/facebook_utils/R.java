package com.evdero.facebook_utils;

public final class R {
    private R() {}
}
