package com.galratix.games.machimusu.resources;

public final class R {

    private R() {
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131034186;
        public static final int activity_vertical_margin = 2131034187;
    }

    public static final class color {

        private color() {
        }

        public static final int black = 2130968606;
        public static final int drawerGray = 2130968655;
        public static final int listBgHover = 2130968661;
        public static final int listWhiteBg = 2130968662;
        public static final int normaltext = 2130968675;
        public static final int red = 2130968687;
        public static final int white = 2130968714;
        public static final int whitetextHover = 2130968715;
    }

    public static final class raw {

        private raw() {
        }

        public static final int application_key = 2131427328;
        public static final int cacert_develop = 2131427329;
        public static final int cacert_one_time = 2131427330;
        public static final int cacert_staging = 2131427331;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int bg_dialog_detail = 2131099733;
        public static final int btn_ancel = 2131099734;
        public static final int ic_launcher = 2131099787;
        public static final int title_background = 2131099810;
        public static final int title_close_button = 2131099811;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131492895;
        public static final int app_name_foricon = 2131492896;
        public static final int dmmopenauth_login_cancel_btn = 2131492940;
        public static final int dmmopenauth_login_title = 2131492941;
        public static final int error_network_message = 2131492942;
        public static final int error_no_network_message = 2131492943;
        public static final int error_system_message = 2131492944;
    }

    public static final class id {

        private id() {
        }

        public static final int close_btn_fragment = 2131165229;
        public static final int contents_area = 2131165243;
        public static final int dmm_register_fragment_base = 2131165251;
        public static final int fragment_activity_title = 2131165258;
        public static final int fragment_activity_title_layout = 2131165259;
        public static final int fragment_base = 2131165260;
        public static final int login_base_screen = 2131165278;
        public static final int login_fragment_area = 2131165279;
        public static final int login_register_title = 2131165280;
        public static final int login_title = 2131165281;
        public static final int register_base = 2131165301;
        public static final int register_base_screen = 2131165302;
        public static final int register_title_layout = 2131165303;
        public static final int title_holder = 2131165344;
        public static final int title_layout = 2131165345;
        public static final int title_progress = 2131165346;
        public static final int txt_title = 2131165365;
        public static final int web_view = 2131165370;
        public static final int webview = 2131165371;
        public static final int webview_full_screen = 2131165372;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_fragment_base = 2131296283;
        public static final int activity_login_full_screen = 2131296285;
        public static final int activity_login_register = 2131296286;
        public static final int activity_web_view = 2131296287;
        public static final int common_title_bar = 2131296293;
        public static final int fragment_login = 2131296294;
        public static final int fragment_login_full_screen = 2131296295;
        public static final int fragment_register = 2131296296;
        public static final int fragment_webview = 2131296297;
    }
}
