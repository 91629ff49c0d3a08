package com.draravio.pro;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_round_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_stat_download = 0x7f070062;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int violet = 0x7f05005c;
    }

    public static final class style {
        private style() {}
        public static int Theme_PCP = 0x7f0f010e;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }
}
