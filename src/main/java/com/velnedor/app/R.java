package com.velnedor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_app = 2131034145;
        public static int bg_card = 2131034146;
        public static int bg_card_highlight = 2131034147;
        public static int bg_nav = 2131034148;
        public static int bg_surface = 2131034149;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int color_border = 2131034163;
        public static int color_danger = 2131034164;
        public static int color_danger_soft = 2131034165;
        public static int color_ochre = 2131034166;
        public static int color_ochre_soft = 2131034167;
        public static int color_primary = 2131034168;
        public static int color_primary_soft = 2131034169;
        public static int color_sage = 2131034170;
        public static int color_secondary = 2131034171;
        public static int color_secondary_soft = 2131034172;
        public static int color_terracotta = 2131034173;
        public static int ic_launcher_background = 2131034184;
        public static int line_border = 2131034185;
        public static int line_divider = 2131034186;
        public static int shadow_ambient = 2131034215;
        public static int text_muted = 2131034222;
        public static int text_on_primary = 2131034223;
        public static int text_primary = 2131034224;
        public static int text_secondary = 2131034225;
        public static int widget_accent = 2131034228;
        public static int widget_card = 2131034229;
        public static int widget_course_1 = 2131034230;
        public static int widget_course_2 = 2131034231;
        public static int widget_course_3 = 2131034232;
        public static int widget_course_4 = 2131034233;
        public static int widget_course_5 = 2131034234;
        public static int widget_course_6 = 2131034235;
        public static int widget_ink = 2131034236;
        public static int widget_line = 2131034237;
        public static int widget_muted = 2131034238;
        public static int widget_nav = 2131034239;
        public static int widget_on_accent = 2131034240;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon_full = 2131165264;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_velnedor = 2131165282;
        public static int quick_add_dialog_bg = 2131165297;
        public static int quick_add_input_bg = 2131165298;
        public static int splash = 2131165299;
        public static int widget_btn_primary = 2131165303;
        public static int widget_btn_secondary = 2131165304;
        public static int widget_card_bg = 2131165305;
        public static int widget_chip_bg = 2131165306;
        public static int widget_circle_done = 2131165307;
        public static int widget_circle_empty = 2131165308;
        public static int widget_nav_bg = 2131165309;
        public static int widget_preview_course = 2131165310;
        public static int widget_preview_quick_add = 2131165311;
        public static int widget_preview_today = 2131165312;
        public static int widget_save_pill = 2131165313;
    }

    public static final class id {
        private id() {}

        public static int course_back = 2131230798;
        public static int course_grid_image = 2131230799;
        public static int course_grid_root = 2131230800;
        public static int course_list = 2131230801;
        public static int course_next = 2131230802;
        public static int course_prev = 2131230803;
        public static int course_week_label = 2131230804;
        public static int quick_add_cancel = 2131230850;
        public static int quick_add_hint = 2131230851;
        public static int quick_add_input = 2131230852;
        public static int quick_add_open = 2131230853;
        public static int quick_add_paste = 2131230854;
        public static int quick_add_plus = 2131230855;
        public static int quick_add_root = 2131230856;
        public static int quick_add_save = 2131230857;
        public static int today_add = 2131230917;
        public static int today_date = 2131230918;
        public static int today_foot = 2131230919;
        public static int today_foot_left = 2131230920;
        public static int today_foot_more = 2131230921;
        public static int today_row1 = 2131230922;
        public static int today_row1_bar = 2131230923;
        public static int today_row1_circle = 2131230924;
        public static int today_row1_loc = 2131230925;
        public static int today_row1_time = 2131230926;
        public static int today_row1_title = 2131230927;
        public static int today_row2 = 2131230928;
        public static int today_row2_bar = 2131230929;
        public static int today_row2_circle = 2131230930;
        public static int today_row2_loc = 2131230931;
        public static int today_row2_time = 2131230932;
        public static int today_row2_title = 2131230933;
        public static int today_row3 = 2131230934;
        public static int today_row3_bar = 2131230935;
        public static int today_row3_circle = 2131230936;
        public static int today_row3_loc = 2131230937;
        public static int today_row3_time = 2131230938;
        public static int today_row3_title = 2131230939;
        public static int today_row4 = 2131230940;
        public static int today_row4_bar = 2131230941;
        public static int today_row4_circle = 2131230942;
        public static int today_row4_loc = 2131230943;
        public static int today_row4_time = 2131230944;
        public static int today_row4_title = 2131230945;
        public static int today_row5 = 2131230946;
        public static int today_row5_bar = 2131230947;
        public static int today_row5_circle = 2131230948;
        public static int today_row5_loc = 2131230949;
        public static int today_row5_time = 2131230950;
        public static int today_row5_title = 2131230951;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_quick_add = 2131427357;
        public static int widget_course = 2131427374;
        public static int widget_course_grid = 2131427375;
        public static int widget_quick_add = 2131427376;
        public static int widget_today = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int widget_course_desc = 2131558442;
        public static int widget_course_label = 2131558443;
        public static int widget_quick_add_desc = 2131558444;
        public static int widget_quick_add_label = 2131558445;
        public static int widget_today_desc = 2131558446;
        public static int widget_today_label = 2131558447;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int QuickAddDialogTheme = 2131624117;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int velnedor_widget_course_info = 2131755010;
        public static int velnedor_widget_quick_add_info = 2131755011;
        public static int velnedor_widget_today_info = 2131755012;
    }
}
