package com.melmelor.hub;

public final class R {
    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {}
    }
    public static final class drawable {
        public static int chaosbook_icon = 0x7f040000;
        public static int energysavings_icon = 0x7f040001;
        public static int epbook_icon = 0x7f040002;
        public static int hub_mark = 0x7f040003;
        public static int knowledgebook_icon = 0x7f04000a;
        public static int lifebook_icon = 0x7f04000b;
        public static int lifebook_sun = 0x7f04000c;
        public static int mobius_selected = 0x7f04000d;
        public static int pppaw_icon = 0x7f04001b;
        public static int qingxing_icon = 0x7f04001c;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
    public static final class style {
        public static int Theme_MelmeLor_Base = 0x7f0a000a;
        public static int Theme_MelmeLor = 0x7f0a0009;

        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
    private R() {}
}
