package com.evdero.baseutils;

/**
 * Subset of the generated Android resource ids used by this package.
 */

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_base = 2131427356;
    }

    public static final class id {
        private id() {
        }

        public static final int fullscreen_content_web = 2131230940;
        public static final int frame = 2131230938;
        public static final int imageView = 2131230963;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int launchimage = 2131165346;
        public static final int notification = 2131165385;
    }

    public static final class color {
        private color() {
        }

        public static final int game_background = 2131034236;

        public static final int transparent = 2131034734;
        public static final int window_background = 2131034735;
    }

    public static final class string {
        private string() {
        }

        public static final int cancel = 2131689507;
        public static final int facebook_app_id = 2131689559;
        public static final int app_name = 2131689502;
        public static final int sign_in_failed = 2131689681;
        public static final int asset_statements = 2131689504;
        public static final int app_misconfigured = 2131689501;
        public static final int admob_app_id = 2131689499;
        public static final int frvr_game_port = 2131689565;
        public static final int frvr_sdk_bridge = 2131689566;
        public static final int google_play_app_id = 2131689567;
        public static final int facebook_client_token = 2131689560;
        public static final int license_failed = 2131689572;
        public static final int jsLocale = 2131689571;
        public static final int switch_browser = 2131689683;
        public static final int switch_browser_dialog_message = 2131689684;
        public static final int switch_browser_dialog_title = 2131689685;
    }
}
