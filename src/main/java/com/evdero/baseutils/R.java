package com.evdero.baseutils;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int notification = 2131165386;
    }
}
