package mr.rimchat.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060051;
        public static int call_bg_top = 0x7f060032;
        public static int call_bg = 0x7f060031;
        public static int call_accept = 0x7f06002e;
        public static int call_decline = 0x7f060033;
        public static int call_text = 0x7f060038;
        public static int call_muted = 0x7f060034;
        public static int call_avatar_bg = 0x7f06002f;
        public static int call_avatar_ring = 0x7f060030;
        public static int call_pulse = 0x7f060037;

        private color() {
        }
    }

    public static final class dimen {
        public static int call_avatar = 0x7f070053;
        public static int call_button = 0x7f070054;
        public static int call_button_icon_padding = 0x7f070055;
        public static int call_notification_avatar = 0x7f070056;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int splash = 0x7f080092;
        public static int ic_launcher_background = 0x7f08007d;
        public static int ic_launcher_foreground = 0x7f08007e;
        public static int bg_incoming_call = 0x7f080054;
        public static int bg_call_avatar = 0x7f080050;
        public static int bg_call_button_accept = 0x7f080051;
        public static int bg_call_button_decline = 0x7f080052;
        public static int bg_call_pulse = 0x7f080053;
        public static int ic_call_accept = 0x7f080076;
        public static int ic_call_decline = 0x7f08007b;
        public static int ic_stat_call = 0x7f080083;

        private drawable() {
        }
    }

    public static final class id {
        public static int call_accept = 0x7f09004c;
        public static int call_app = 0x7f09004d;
        public static int call_avatar = 0x7f09004e;
        public static int call_decline = 0x7f09004f;
        public static int call_initial = 0x7f090050;
        public static int call_kind = 0x7f090051;
        public static int call_name = 0x7f090052;
        public static int call_pulse = 0x7f090053;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001d;
        public static int activity_incoming_call = 0x7f0c001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;
        public static int title_activity_main = 0x7f0f005f;
        public static int call_channel_name = 0x7f0f0021;
        public static int call_channel_description = 0x7f0f0020;
        public static int call_incoming_audio = 0x7f0f0023;
        public static int call_incoming_video = 0x7f0f0024;
        public static int call_accept = 0x7f0f001f;
        public static int call_decline = 0x7f0f0022;
        public static int call_unknown_caller = 0x7f0f002c;
        public static int google_app_id = 0x7f0f0054;
        public static int gcm_defaultSenderId = 0x7f0f004f;
        public static int google_storage_bucket = 0x7f0f0056;
        public static int default_web_client_id = 0x7f0f0043;
        public static int package_name = 0x7f0f005b;
        public static int custom_url_scheme = 0x7f0f0041;
        public static int project_id = 0x7f0f005c;
        public static int google_api_key = 0x7f0f0053;
        public static int google_crash_reporting_api_key = 0x7f0f0055;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 0x7f100008;
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100007;
        public static int AppTheme_IncomingCall = 0x7f100006;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120001;
        public static int config = 0x7f120000;

        private xml() {
        }
    }
}
