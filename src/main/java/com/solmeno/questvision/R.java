package com.solmeno.questvision;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher = 2131165298;
    }

    public static final class string {
        private string() { }
        public static int app_name_flavor = 2131558433;
        public static int app_title_flavor = 2131558434;
        public static int person_event_count = 2131558460;
        public static int person_event_count_last = 2131558461;
        public static int status_preparing = 2131558464;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 2131755008;
        public static int network_security_config = 2131755009;
        public static int update_file_paths = 2131755010;
    }
}
