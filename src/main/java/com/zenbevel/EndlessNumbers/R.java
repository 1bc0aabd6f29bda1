package com.zenbevel.EndlessNumbers;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
    }
    public static final class xml {
        private xml() {}
        public static int provider_paths=0x7f110000;
    }
    public static final class raw {
        private raw() {}
        public static int assets_monster_bundles_1_animation_animation=0x7f0d0000;
        public static int assets_monster_bundles_2_animation_animation=0x7f0d0001;
        public static int assets_monster_bundles_3_animation_animation=0x7f0d0002;
        public static int assets_monster_bundles_4_animation_animation=0x7f0d0003;
        public static int assets_monster_bundles_5_animation_animation=0x7f0d0004;
        public static int assets_monster_bundles_global_bundle_intro_animation_intro=0x7f0d0005;
    }
    public static final class string {
        private string() {}
        public static int app_label=0x7f0e001c;
        public static int app_name=0x7f0e001d;
        public static int default_web_client_id=0x7f0e001e;
        public static int firebase_database_url=0x7f0e001f;
        public static int gcm_defaultSenderId=0x7f0e0020;
        public static int google_api_key=0x7f0e0021;
        public static int google_app_id=0x7f0e0022;
        public static int google_crash_reporting_api_key=0x7f0e0023;
        public static int google_storage_bucket=0x7f0e0024;
        public static int project_id=0x7f0e0025;
    }
}
