package org.pelrano.upandroid;

/**
 * Application resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int main_background_image = 0x7f0800fa;
        public static int god_hand_title_container = 0x7f0800cf;
        public static int god_hand_title_logo = 0x7f0800d0;
        public static int god_hand_title_text = 0x7f0800d1;
        public static int god_hand_subtitle_text = 0x7f0800ce;
        public static int btn_menu_play = 0x7f080062;
        public static int btn_menu_settings = 0x7f080064;
        public static int btn_menu_telegram = 0x7f080065;
        public static int btn_menu_quit = 0x7f080063;
        public static int tv_bottom_badge = 0x7f0801e6;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GodHandAndroid = 0x7f110227;
        public static int Theme_GodHandFullscreenDialog = 0x7f110228;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int up_menu_bg = 0x7f0700f5;
        public static int tab_god_hand_unselected = 0x7f0700f1;
        public static int tab_god_hand_selected = 0x7f0700f0;
        public static int panel_up_scrim = 0x7f0700ef;
        public static int ic_telegram = 0x7f0700a5;
        public static int ic_launcher_foreground = 0x7f07009c;
        public static int ic_launcher_background = 0x7f07009b;
        public static int god_hand_bg = 0x7f070090;
        public static int dialog_up_bg = 0x7f07008f;
        public static int dialog_god_hand_bg = 0x7f07008e;
        public static int card_up = 0x7f070088;
        public static int card_god_hand = 0x7f070087;
        public static int btn_up_secondary = 0x7f070086;
        public static int btn_up_primary = 0x7f070085;
        public static int btn_up_gold = 0x7f070084;
        public static int btn_god_hand_secondary = 0x7f07007f;
        public static int btn_god_hand_primary = 0x7f07007e;
    }

    public static final class color {
        private color() {
        }

        public static int white = 0x7f050317;
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int up_sky = 0x7f050312;
        public static int up_sky_deep = 0x7f050313;
        public static int up_sky_light = 0x7f050314;
        public static int up_panel_solid = 0x7f05030f;
        public static int up_gold = 0x7f05030b;
        public static int up_panel = 0x7f05030e;
        public static int up_scrim = 0x7f050311;
        public static int up_text_dim = 0x7f050315;
        public static int up_red = 0x7f050310;
        public static int up_text_light = 0x7f050316;
        public static int up_ink = 0x7f05030c;
        public static int up_ink_soft = 0x7f05030d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {
        }

        public static int ui_back = 0x7f0f0000;
        public static int ui_confirm = 0x7f0f0002;
        public static int ui_click = 0x7f0f0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
