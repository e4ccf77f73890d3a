package local.codex.carassist;

public final class R {
    private R() {}

    public static final class drawable {
        public static int assist_icon = 0x7f040000;
        private drawable() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f080000;
        private raw() {}
    }

    public static final class style {
        public static int AssistTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int compat_files = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }
}
