package com.example.onehealth;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f030002;
        public static int purple_200 = 0x7f030012;
        public static int purple_500 = 0x7f030013;
        public static int purple_700 = 0x7f030014;
        public static int teal_200 = 0x7f030015;
        public static int teal_700 = 0x7f030016;
        public static int white = 0x7f030019;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ambulance_dashboard_fixed_bg = 0x7f050001;
        public static int app_icon = 0x7f050002;
        public static int auth_login_fixed_bg = 0x7f050003;
        public static int blood_reference = 0x7f050004;
        public static int charity_rescue_hero = 0x7f050005;
        public static int emergency_hero_ambulance = 0x7f050019;
        public static int home_design_reference = 0x7f05001c;
        public static int home_greeting_wave = 0x7f05001d;
        public static int home_reference = 0x7f05001e;
        public static int home_regional_fallback = 0x7f05001f;
        public static int home_yangon_banner = 0x7f050020;
        public static int hospital_clinic_hero = 0x7f050021;
        public static int ic_launcher_background = 0x7f050028;
        public static int ic_launcher_foreground = 0x7f050029;
        public static int ic_myanmar_rescue_shield = 0x7f05002a;
        public static int ic_onehealth_notification = 0x7f05002b;
        public static int ic_social_facebook = 0x7f05002c;
        public static int ic_social_instagram = 0x7f05002d;
        public static int ic_social_telegram = 0x7f05002e;
        public static int ic_social_viber = 0x7f05002f;
        public static int ic_social_x = 0x7f050030;
        public static int ic_social_youtube = 0x7f050031;
        public static int intro_reference_1 = 0x7f050032;
        public static int intro_reference_2 = 0x7f050033;
        public static int intro_reference_3 = 0x7f050034;
        public static int intro_reference_4 = 0x7f050035;
        public static int laboratory_hero_photo = 0x7f050036;
        public static int launcher_symbol = 0x7f050037;
        public static int myanmar_rescue_logo = 0x7f050038;
        public static int onehealth_logo = 0x7f050046;
        public static int onehealth_logo_cropped = 0x7f050047;
        public static int regional_general = 0x7f050048;
        public static int vehicle_login_fixed_bg = 0x7f050049;
        public static int ic_myanmar_rescue_food_water = 0x7f05004a;
        public static int ic_myanmar_rescue_medical = 0x7f05004b;
        public static int ic_myanmar_rescue_my_needs = 0x7f05004c;
        public static int ic_myanmar_rescue_safety = 0x7f05004d;
        public static int ic_myanmar_rescue_shelter = 0x7f05004e;
        public static int ic_myanmar_rescue_transport = 0x7f05004f;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class raw {
        private raw() {
        }

        public static int earthquake_alarm = 0x7f0a0000;
        public static int emergency_alarm_siren = 0x7f0a0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0b0001;
        public static int gcm_defaultSenderId = 0x7f0b0022;
        public static int google_api_key = 0x7f0b0023;
        public static int google_app_id = 0x7f0b0024;
        public static int google_crash_reporting_api_key = 0x7f0b0025;
        public static int google_storage_bucket = 0x7f0b0026;
        public static int project_id = 0x7f0b0066;
        public static int error_sync_slow = 0x7f0b0067;
        public static int my_requests_saved_offline = 0x7f0b0068;
        public static int my_requests_syncing = 0x7f0b0069;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_OneHealth = 0x7f0c0009;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0002;
        public static int photo_paths = 0x7f0e0003;
    }
}
