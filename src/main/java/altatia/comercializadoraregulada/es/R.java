package altatia.comercializadoraregulada.es;

public final class R {
    private R() {}

    public static final class color {
        public static final int accent = 2131099673;
        public static final int primary = 2131099777;
        public static final int primary_dark = 2131099778;

        private color() {}
    }

    public static final class drawable {
        public static final int barcode_scan = 2131230926;
        public static final int custom_progressbar = 2131230956;
        public static final int customspinner = 2131230957;
        public static final int favicon_push_android_transp = 2131230964;
        public static final int gnf_ocr_button_bg_round = 2131230967;
        public static final int ic_action_next_item = 2131230970;
        public static final int ic_action_previous_item = 2131230971;
        public static final int ic_action_remove = 2131230972;
        public static final int ic_barcode_scan_black_18dp = 2131230973;
        public static final int ic_barcode_scan_black_24dp = 2131230974;
        public static final int ic_barcode_scan_black_36dp = 2131230975;
        public static final int ic_barcode_scan_black_48dp = 2131230976;
        public static final int ic_barcode_scan_grey600_18dp = 2131230977;
        public static final int ic_barcode_scan_grey600_24dp = 2131230978;
        public static final int ic_barcode_scan_grey600_36dp = 2131230979;
        public static final int ic_barcode_scan_grey600_48dp = 2131230980;
        public static final int ic_barcode_scan_white_18dp = 2131230981;
        public static final int ic_barcode_scan_white_24dp = 2131230982;
        public static final int ic_barcode_scan_white_36dp = 2131230983;
        public static final int ic_barcode_scan_white_48dp = 2131230984;
        public static final int ic_cancel_capture = 2131230985;
        public static final int ic_flash = 2131230986;
        public static final int ic_video = 2131230992;
        public static final int icon = 2131230993;
        public static final int pw_notification = 2131231019;
        public static final int screen = 2131231021;

        private drawable() {}
    }

    public static final class id {
        public static final int boundingBoxSurfaceView = 2131296334;
        public static final int btnToggleCapture = 2131296340;
        public static final int btnToggleFlash = 2131296341;
        public static final int lblToggleCapture = 2131296430;
        public static final int pbHint = 2131296464;
        public static final int pbTimeOut = 2131296465;
        public static final int rlTimeout = 2131296475;
        public static final int texture = 2131296543;
        public static final int tvHint = 2131296556;
        public static final int tvTimeout = 2131296557;
        public static final int videoPanel = 2131296563;

        private id() {}
    }

    public static final class layout {
        public static final int biometric_activity = 2131492893;
        public static final int fragment_gnf_ocr_capture = 2131492916;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int icon = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static final int activity_name = 2131623964;
        public static final int app_name = 2131623966;
        public static final int camera_access_error = 2131623969;
        public static final int camera_error = 2131623970;
        public static final int capture = 2131623971;
        public static final int capture_session_error = 2131623972;
        public static final int com_crashlytics_android_build_id = 2131623976;
        public static final int default_notification_channel_id = 2131623997;
        public static final int default_notification_channel_name = 2131623998;
        public static final int default_web_client_id = 2131623999;
        public static final int fb_app_id = 2131624002;
        public static final int fb_app_name = 2131624003;
        public static final int firebase_database_url = 2131624012;
        public static final int flash_error = 2131624013;
        public static final int gcm_defaultSenderId = 2131624014;
        public static final int google_api_key = 2131624016;
        public static final int google_app_id = 2131624017;
        public static final int google_crash_reporting_api_key = 2131624018;
        public static final int google_storage_bucket = 2131624019;
        public static final int launcher_name = 2131624021;
        public static final int light = 2131624022;
        public static final int no_flash_in_device = 2131624026;
        public static final int ok = 2131624027;
        public static final int permission_request = 2131624033;
        public static final int project_id = 2131624034;
        public static final int stop = 2131624038;
        public static final int warning = 2131624042;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme_NoActionBar = 2131689479;
        public static final int TransparentTheme = 2131689881;

        private style() {}
    }

    public static final class xml {
        public static final int camera_provider_paths = 2131820544;
        public static final int config = 2131820545;
        public static final int localnotification_provider_paths = 2131820546;
        public static final int opener_paths = 2131820547;

        private xml() {}
    }
}
