package com.talleno.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f030017;
        public static int sf_background = 0x7f03001a;
        public static int sf_border = 0x7f03001b;
        public static int sf_on_primary = 0x7f03001c;
        public static int sf_primary = 0x7f03001d;
        public static int sf_primary_dark = 0x7f03001e;
        public static int sf_primary_soft = 0x7f03001f;
        public static int sf_success = 0x7f030020;
        public static int sf_success_soft = 0x7f030021;
        public static int sf_surface = 0x7f030022;
        public static int sf_text = 0x7f030023;
        public static int sf_text_secondary = 0x7f030024;
    }

    public static final class drawable {
        private drawable() {}

        public static int action_backup = 0x7f050001;
        public static int action_neutral = 0x7f050002;
        public static int action_restore = 0x7f050003;
        public static int bg_app = 0x7f050007;
        public static int details_action = 0x7f05001b;
        public static int dialog_background = 0x7f05001c;
        public static int game_row = 0x7f05001d;
        public static int header_icon_bg = 0x7f050020;
        public static int ic_backup = 0x7f050021;
        public static int ic_information = 0x7f050028;
        public static int ic_launcher_background = 0x7f050029;
        public static int ic_more = 0x7f05002a;
        public static int ic_restore = 0x7f05002b;
        public static int ic_theme = 0x7f05002c;
        public static int pill = 0x7f05003c;
        public static int search_field = 0x7f05003d;
        public static int sheet_background = 0x7f05003e;
        public static int status_card = 0x7f05003f;
    }

    public static final class id {
        private id() {}

        public static int adView = 0x7f060026;
        public static int appIcon = 0x7f060029;
        public static int backup = 0x7f06002c;
        public static int homeContent = 0x7f060039;
        public static int info = 0x7f06003e;
        public static int restore = 0x7f06004e;
        public static int settingsMenu = 0x7f060052;
        public static int status = 0x7f060055;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f080000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }

    public static final class string {
        private string() {}

        public static int about_backups = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int appearance = 0x7f0a0003;
        public static int backup = 0x7f0a0004;
        public static int backup_button = 0x7f0a0005;
        public static int backup_details = 0x7f0a0006;
        public static int backup_dir = 0x7f0a0007;
        public static int close_settings = 0x7f0a000f;
        public static int ended = 0x7f0a0024;
        public static int feature_pill = 0x7f0a0028;
        public static int info = 0x7f0a0029;
        public static int restore = 0x7f0a0038;
        public static int restore_button = 0x7f0a0039;
        public static int select_app = 0x7f0a0041;
        public static int settings = 0x7f0a0042;
        public static int share_report = 0x7f0a004c;
        public static int status = 0x7f0a0043;
        public static int status_ready = 0x7f0a0045;
        public static int status_title = 0x7f0a0046;
        public static int subtitle = 0x7f0a0047;
        public static int theme = 0x7f0a0048;
        public static int theme_dark = 0x7f0a0049;
        public static int theme_light = 0x7f0a004a;
        public static int theme_system = 0x7f0a004b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;
        public static int TalleNoDialogTheme = 0x7f0b0001;
        public static int TalleNoSheetTheme = 0x7f0b0002;
    }
}
