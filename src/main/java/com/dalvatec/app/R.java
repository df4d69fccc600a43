package com.dalvatec.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_dalvatec_logo = 0x7f050058;
        public static int tv_banner = 0x7f050066;
    }

    public static final class font {
        private font() {}

        public static int jura_bold = 0x7f060000;
        public static int kelly_slab = 0x7f060001;
        public static int lobster = 0x7f060002;
        public static int marck_script = 0x7f060003;
        public static int oswald_bold = 0x7f060004;
        public static int pacifico = 0x7f060005;
        public static int rubik_dirt = 0x7f060007;
        public static int rubik_wet_paint = 0x7f060008;
        public static int ruslan_display = 0x7f060009;
        public static int russo_one = 0x7f06000a;
        public static int stalinist_one = 0x7f06000b;
        public static int unbounded_bold = 0x7f06000c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
        public static int error_retry = 0x7f0c0004;
    }

    public static final class style {
        private style() {}

        public static int Theme_DalvaTec = 0x7f0d002e;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 0x7f0f0000;
    }
}
