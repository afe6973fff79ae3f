package com.evdero.local_web;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int wvPageContainer = 2131231197;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_view_external_page = 2131427357;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Transparent = 2131755635;
    }
}
