package app.minetor.mobile.lab;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launch_background = 2131034209;
    }

    public static final class drawable {
        private drawable() {}

        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165398;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165399;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165400;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165401;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165402;
        public static int rn_edit_text_material = 2131165420;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131296322;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755213;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
    }
}
