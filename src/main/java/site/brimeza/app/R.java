package site.brimeza.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class id {
        public static int statusText = 0x7f05003a;
        public static int toggleButton = 0x7f05004c;
        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
}
