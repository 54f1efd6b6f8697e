package com.dradarex.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0003;
    }

    public static final class id {
        private id() {}
        public static int secure_player_view = 0x7f070099;
    }

    public static final class layout {
        private layout() {}
        public static int media3_player_view = 0x7f09000d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f050057;
        public static int ic_launcher_foreground = 0x7f050058;
        public static int logo_trustme = 0x7f050059;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dradarex = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
    }
}
