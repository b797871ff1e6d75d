package com.garnofen.tvallstreamvpn;

/**
 * Minimal compile-time resource IDs for the TVallStream VPN app.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int tv_blue_700 = 0x7f0502e8;
        public static int tv_blue_800 = 0x7f0502e9;
        public static int tv_blue_900 = 0x7f0502ea;
        public static int tv_blue_950 = 0x7f0502eb;
        public static int tv_cyan_300 = 0x7f0502ec;
        public static int tv_cyan_400 = 0x7f0502ed;
        public static int white = 0x7f0502f0;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int tv_banner = 0x7f0700e7;
        public static int tvallstream_logo = 0x7f0700e8;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }

    public static final class style {
        private style() {}

        public static int Theme_TvallstreamVpn = 0x7f100275;
    }
}
