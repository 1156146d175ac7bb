package com.galdevel.jarvis;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060047;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_jarvis = 0x7f080078;
        public static int launch_background = 0x7f080079;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1000a3;
        public static int NormalTheme = 0x7f1000a4;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
    }
}
