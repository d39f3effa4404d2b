package com.mitero.midgt;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int slide_in_left = 2130771994;
        public static int slide_in_right = 2130771995;
        public static int slide_out_left = 2130771996;
        public static int slide_out_right = 2130771997;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131099673;
        public static int cdv_splashscreen_background = 2131099701;
    }

    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 2131165283;
        public static int widget_margin = 2131165334;
    }

    public static final class drawable {
        private drawable() {}
        public static int bitmap_skyline_listado_mask = 2131230911;
        public static int carne = 2131230921;
        public static int ic_action_next_item = 2131230954;
        public static int ic_action_previous_item = 2131230955;
        public static int ic_action_remove = 2131230956;
        public static int ic_cdv_splashscreen = 2131230963;
        public static int lista_autobus = 2131230971;
        public static int lista_camion = 2131230972;
        public static int lista_ciclomotor = 2131230973;
        public static int lista_coche = 2131230974;
        public static int lista_especial = 2131230975;
        public static int lista_furgoneta = 2131230976;
        public static int lista_motocicleta = 2131230977;
        public static int lista_remolque = 2131230978;
        public static int lista_tractor = 2131230979;
        public static int lista_vacio = 2131230980;
        public static int midgt_logo_white = 2131230981;
        public static int midgt_widget_permisos_preview = 2131230982;
        public static int skyline_listado_mask = 2131230998;
    }

    public static final class id {
        private id() {}
        public static int layoutImage = 2131296489;
        public static int layoutTextos = 2131296490;
        public static int midgt_widget_permisos_imagebutton_carne = 2131296515;
        public static int midgt_widget_permisos_imagebutton_tipovehiculo = 2131296516;
        public static int midgt_widget_permisos_layout_conduccion = 2131296517;
        public static int midgt_widget_permisos_listview = 2131296518;
        public static int midgt_widget_permisos_textview = 2131296519;
        public static int midgt_widget_vehiculo_item_layout = 2131296520;
        public static int midgt_widget_vehiculo_item_matricula = 2131296521;
        public static int midgt_widget_vehiculo_item_modelo = 2131296522;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int biometric_activity = 2131492895;
        public static int midgt_widget_permisos = 2131492917;
        public static int midgt_widget_vehiculo_item = 2131492918;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class raw {
        private raw() {}
        public static int truststorenuevo = 2131689475;
    }

    public static final class string {
        private string() {}
        public static int activity_name = 2131755036;
        public static int app_name = 2131755040;
        public static int com_crashlytics_android_build_id = 2131755074;
        public static int default_notification_channel_id = 2131755102;
        public static int default_notification_channel_name = 2131755103;
        public static int default_web_client_id = 2131755104;
        public static int firebase_database_url = 2131755116;
        public static int gcm_defaultSenderId = 2131755117;
        public static int google_api_key = 2131755119;
        public static int google_app_id = 2131755120;
        public static int google_crash_reporting_api_key = 2131755121;
        public static int google_storage_bucket = 2131755122;
        public static int launcher_name = 2131755130;
        public static int project_id = 2131755253;
    }

    public static final class style {
        private style() {}
        public static int Theme_AppCompat_Translucent = 2131820846;
        public static int Theme_App_SplashScreen = 2131820823;
        public static int TransparentTheme = 2131820862;
    }

    public static final class xml {
        private xml() {}
        public static int camera_provider_paths = 2131951616;
        public static int cdv_core_file_provider_paths = 2131951617;
        public static int config = 2131951618;
        public static int midgt_widget_permisos_info = 2131951620;
        public static int network_security_config = 2131951621;
        public static int opener_paths = 2131951622;
        public static int shared_files_provider_paths = 2131951624;
    }
}
