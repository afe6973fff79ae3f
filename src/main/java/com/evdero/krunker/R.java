package com.evdero.krunker;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int game_background = 2131034238;
        public static final int ic_launcher_background = 2131034241;
        public static final int transparent = 2131034744;
        public static final int window_background = 2131034745;
    }

    public static final class drawable {
        private drawable() {}

        public static final int launchimage = 2131165347;
    }

    public static final class id {
        private id() {}

        public static final int frame = 2131230925;
        public static final int fullscreen_content_web = 2131230926;
        public static final int imageView = 2131230948;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_foreground = 2131492865;
        public static final int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static final int ADMOB_APP_ID = 2131689472;
        public static final int app_misconfigured = 2131689501;
        public static final int app_name = 2131689502;
        public static final int asset_statements = 2131689504;
        public static final int cancel = 2131689514;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131689520;
        public static final int default_web_client_id = 2131689562;
        public static final int facebook_app_id = 2131689567;
        public static final int facebook_client_token = 2131689568;
        public static final int fb_login_protocol_scheme = 2131689569;
        public static final int gcm_defaultSenderId = 2131689570;
        public static final int google_api_key = 2131689571;
        public static final int google_app_id = 2131689572;
        public static final int google_crash_reporting_api_key = 2131689573;
        public static final int google_play_app_id = 2131689574;
        public static final int google_storage_bucket = 2131689575;
        public static final int jsLocale = 2131689579;
        public static final int license_failed = 2131689581;
        public static final int project_id = 2131689666;
        public static final int sign_in_failed = 2131689675;
        public static final int switch_browser = 2131689677;
        public static final int switch_browser_dialog_message = 2131689678;
        public static final int switch_browser_dialog_title = 2131689679;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 2131755016;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2131886080;
    }
}
