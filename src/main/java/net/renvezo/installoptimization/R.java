package net.renvezo.installoptimization;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f070092;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_dex_restriction = 0x7f080052;
        public static int app_dex_status = 0x7f080053;
        public static int app_label = 0x7f080054;
        public static int app_package = 0x7f080055;
        public static int app_search = 0x7f080056;
        public static int app_status_filter = 0x7f080057;
        public static int apps_panel = 0x7f080058;
        public static int apps_status = 0x7f080059;
        public static int cancel_compile = 0x7f080075;
        public static int coalesce_settings_writes = 0x7f080088;
        public static int compile_all = 0x7f08008a;
        public static int compile_one = 0x7f08008b;
        public static int compile_partial_uncompiled = 0x7f08008c;
        public static int compile_progress = 0x7f08008d;
        public static int cpu_after = 0x7f080099;
        public static int cpu_after_layout = 0x7f08009a;
        public static int cpu_batch = 0x7f08009b;
        public static int cpu_batch_layout = 0x7f08009c;
        public static int cpu_install = 0x7f08009d;
        public static int cpu_install_layout = 0x7f08009e;
        public static int framework_status = 0x7f0800e3;
        public static int installed_apps = 0x7f080103;
        public static int mode_description = 0x7f080132;
        public static int mode_panel = 0x7f080133;
        public static int mode_selector = 0x7f080134;
        public static int mode_selector_layout = 0x7f080135;
        public static int registration_boost = 0x7f08019b;
        public static int reload_apps = 0x7f08019c;
        public static int screen = 0x7f0801aa;
        public static int skip_thermal_standby = 0x7f0801c5;
        public static int tabs = 0x7f0801e6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int installed_app_row = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class plurals {
        public static int cpu_core_count = 0x7f0d0000;
        public static int visible_apps = 0x7f0d0002;

        private plurals() {
        }
    }

    public static final class string {
        public static int app_description = 0x7f0e001c;
        public static int app_name = 0x7f0e001d;
        public static int applying_mode = 0x7f0e001f;
        public static int art_read_failed = 0x7f0e0020;
        public static int coalesce_settings_writes = 0x7f0e0037;
        public static int coalesce_settings_writes_detail = 0x7f0e0038;
        public static int compile_after_detail = 0x7f0e0039;
        public static int compile_after_mode = 0x7f0e003a;
        public static int compile_all = 0x7f0e003b;
        public static int compile_finished = 0x7f0e003c;
        public static int compile_named = 0x7f0e003d;
        public static int compile_one = 0x7f0e003e;
        public static int compile_partial_uncompiled = 0x7f0e003f;
        public static int compile_stopped = 0x7f0e0040;
        public static int compiling_status = 0x7f0e0041;
        public static int cpu_after_label = 0x7f0e0042;
        public static int cpu_apply_failed = 0x7f0e0043;
        public static int cpu_batch_label = 0x7f0e0044;
        public static int cpu_default = 0x7f0e0045;
        public static int cpu_detail = 0x7f0e0046;
        public static int cpu_install_label = 0x7f0e0047;
        public static int cpu_limit = 0x7f0e0048;
        public static int cpu_maximum = 0x7f0e0049;
        public static int cpu_resetprop_missing = 0x7f0e004a;
        public static int cpu_root_required = 0x7f0e004b;
        public static int dex_full = 0x7f0e004c;
        public static int dex_no_code = 0x7f0e004d;
        public static int dex_partial = 0x7f0e004e;
        public static int dex_profile = 0x7f0e004f;
        public static int dex_restriction_debuggable = 0x7f0e0050;
        public static int dex_restriction_embedded_dex = 0x7f0e0051;
        public static int dex_restriction_safe_mode = 0x7f0e0052;
        public static int dex_uncompiled = 0x7f0e0053;
        public static int dex_unknown = 0x7f0e0054;
        public static int fast_detail = 0x7f0e005a;
        public static int fast_mode = 0x7f0e005b;
        public static int filter_all_apps = 0x7f0e005c;
        public static int filter_dex_status = 0x7f0e005d;
        public static int galaxy_required = 0x7f0e005e;
        public static int install_mode = 0x7f0e0061;
        public static int mode_error = 0x7f0e0091;
        public static int no_apps = 0x7f0e00dc;
        public static int no_precompile_detail = 0x7f0e00dd;
        public static int no_precompile_mode = 0x7f0e00de;
        public static int reading_apps = 0x7f0e00e4;
        public static int refresh_apps = 0x7f0e00e5;
        public static int registration_boost = 0x7f0e00e6;
        public static int registration_boost_detail = 0x7f0e00e7;
        public static int root_required = 0x7f0e00e8;
        public static int search_apps = 0x7f0e00e9;
        public static int skip_thermal_standby = 0x7f0e00f0;
        public static int skip_thermal_standby_detail = 0x7f0e00f1;
        public static int stock_detail = 0x7f0e00f3;
        public static int stock_mode = 0x7f0e00f4;
        public static int stop_compile = 0x7f0e00f5;
        public static int tab_apps = 0x7f0e00f6;
        public static int tab_mode = 0x7f0e00f7;
        public static int vector_connected = 0x7f0e00f8;
        public static int vector_required = 0x7f0e00f9;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f000b;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f110000;

        private xml() {
        }
    }
}
