package com.fenratix.studylock;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int base = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
        public static int ic_notification = 0x7f04000a;
        public static int ic_water = 0x7f04000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
        public static int guard_description = 0x7f090010;
        public static int guard_label = 0x7f090011;
        public static int room_server = 0x7f090012;
    }

    public static final class style {
        private style() {}
        public static int Theme_StudyLock = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
        public static int guard_service = 0x7f0c0001;
    }
}
