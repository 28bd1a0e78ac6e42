package com.melnorix.port;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int unitySurfaceView = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_banner = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 0x7f040000;
        public static int app_icon_round = 0x7f040001;
        public static int ic_launcher_background = 0x7f040002;
        public static int ic_launcher_foreground = 0x7f040003;
        public static int ic_launcher_monochrome = 0x7f040004;
    }

    public static final class string {
        private string() {
        }

        public static int FreeformWindowOrientation_landscape = 0x7f050000;
        public static int FreeformWindowOrientation_portrait = 0x7f050001;
        public static int FreeformWindowSize_maximize = 0x7f050002;
        public static int FreeformWindowSize_phone = 0x7f050003;
        public static int FreeformWindowSize_tablet = 0x7f050004;
        public static int app_name = 0x7f050005;
        public static int game_view_content_description = 0x7f050006;
        public static int launcher_name = 0x7f050007;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f010000;
        public static int staticSplashScreenBackgroundColor = 0x7f010001;
    }

    public static final class style {
        private style() {
        }

        public static int BaseUnityTheme = 0x7f060000;
        public static int UnityThemeSelector = 0x7f060001;
        public static int UnityThemeSelector_Translucent = 0x7f060002;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f070000;
        public static int data_extraction_rules = 0x7f070001;
        public static int game_mode_config = 0x7f070002;
    }
}
