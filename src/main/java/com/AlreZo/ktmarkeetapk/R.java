package com.AlreZo.ktmarkeetapk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int content = 2131230834;
        public static int root = 2131231073;
        public static int web = 2131231192;
        public static int progress = 2131231061;
        public static int errorView = 2131230883;
        public static int errorRetry = 2131230882;
        public static int errorBody = 2131230881;
        public static int gate = 2131230904;
        public static int gateSpinner = 2131230908;
        public static int gateTitle = 2131230910;
        public static int gateBody = 2131230905;
        public static int gatePrimary = 2131230906;
        public static int gateSecondary = 2131230907;
        public static int gateTertiary = 2131230909;
        public static int popupRoot = 2131231055;
        public static int popupWeb = 2131231057;
        public static int popupProgress = 2131231054;
        public static int popupLock = 2131231053;
        public static int popupTitle = 2131231056;
        public static int popupHost = 2131231052;
        public static int popupClose = 2131231051;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int gate_checking = 2131689550;
        public static int gate_ok = 2131689553;
        public static int gate_continue = 2131689551;
        public static int retry = 2131689694;
        public static int gate_exit = 2131689552;
        public static int gate_open_settings = 2131689554;
        public static int gate_retry = 2131689555;
        public static int stay = 2131689710;
        public static int exit_yes = 2131689543;
        public static int devmode_title = 2131689532;
        public static int devmode_body = 2131689531;
        public static int devmode_warn = 2131689533;
        public static int hooks_title = 2131689559;
        public static int hooks_body = 2131689558;
        public static int overlay_title = 2131689686;
        public static int overlay_body = 2131689682;
        public static int overlay_settings = 2131689685;
        public static int overlay_obscured = 2131689684;
        public static int offline_title = 2131689681;
        public static int offline_body = 2131689678;
        public static int offline_settings = 2131689680;
        public static int overlay_exit_body = 2131689683;
        public static int root_title = 2131689699;
        public static int root_body = 2131689697;
        public static int root_apps_title = 2131689696;
        public static int root_apps_body = 2131689695;
        public static int root_help = 2131689698;
        public static int offline_exit = 2131689679;
        public static int error_title = 2131689541;
        public static int error_body = 2131689538;
        public static int error_detail = 2131689539;
        public static int exit_confirm = 2131689542;
        public static int location_ask_title = 2131689565;
        public static int location_ask_body = 2131689564;
        public static int location_blocked_title = 2131689567;
        public static int location_blocked_body = 2131689566;
        public static int location_allow = 2131689563;
        public static int location_later = 2131689571;
        public static int location_open_settings = 2131689574;
        public static int location_off_title = 2131689573;
        public static int location_off_body = 2131689572;
        public static int location_turn_on = 2131689576;
        public static int location_disabled = 2131689570;
        public static int location_denied = 2131689569;
        public static int location_timeout = 2131689575;
        public static int location_busy = 2131689568;
        public static int channel_orders = 2131689521;
        public static int channel_orders_desc = 2131689522;
        public static int channel_chat = 2131689515;
        public static int channel_chat_desc = 2131689516;
        public static int channel_mail = 2131689519;
        public static int channel_mail_desc = 2131689520;
        public static int channel_service = 2131689523;
        public static int channel_service_desc = 2131689524;
        public static int channel_general = 2131689517;
        public static int channel_general_desc = 2131689518;
        public static int group_more = 2131689556;
        public static int signin_failed = 2131689708;
        public static int update_title = 2131689713;
        public static int update_body = 2131689711;
        public static int update_button = 2131689712;
        public static int choose_file = 2131689528;
        public static int link_blocked = 2131689562;
        public static int download_started = 2131689536;
        public static int download_failed = 2131689534;
        public static int download_permission = 2131689535;
        public static int popup_close = 2131689692;
        public static int popup_loading = 2131689693;

        public static int no_app_for_link = 2131689677;
        public static int service_text = 2131689704;
        public static int service_title = 2131689705;
    }

    public static final class color {
        private color() {}
        public static int ink = 2131034217;
        public static int danger = 2131034167;
        public static int page = 2131034875;
        public static int ic_launcher_bg = 2131034216;
        public static int white = 2131034898;
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int brand_soft = 2131034148;
        public static int muted = 2131034872;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_lock = 2131165335;
        public static int card = 2131165316;
        public static int button_brand = 2131165314;
        public static int button_outline = 2131165315;
        public static int splash = 2131165419;
        public static int splash_logo = 2131165420;
        public static int ic_stat_kt = 2131165344;

        public static int ic_close = 2131165331;
        public static int ic_warning = 2131165345;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886084;
        public static int file_paths = 2131886082;
        public static int data_extraction_rules = 2131886081;
        public static int backup_rules = 2131886080;
    }

    public static final class style {
        private style() {}
        public static int PopupAnimation = 2131755332;
        public static int Theme_KTMarkeet = 2131755560;
        public static int Theme_KTMarkeet_Launch = 2131755561;
        public static int Theme_KTMarkeet_Popup = 2131755562;
    }

    public static final class anim {
        private anim() {}
        public static int slide_up = 2130772013;
        public static int slide_down = 2130772012;
        public static int stay = 2130772014;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_popup = 2131427357;
    }
}
