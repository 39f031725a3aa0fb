package com.welvavia.feedly;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int appwidget_stackenter = 2130771980;
        public static int appwidget_stackenter_animation = 2130771981;
        public static int appwidget_stackexit = 2130771982;
        public static int appwidget_stackexit_animation = 2130771983;
    }
    public static final class color {
        private color() {}
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
    }
    public static final class dimen {
        private dimen() {}
        public static int appwidget_margin = 2131099729;
    }
    public static final class drawable {
        private drawable() {}
        public static int appwidget_arrow = 2131165263;
        public static int appwidget_icon = 2131165264;
        public static int appwidget_preview = 2131165265;
        public static int appwidget_site_icon = 2131165266;
        public static int appwidget_splash = 2131165267;
        public static int appwidget_text_background = 2131165268;
        public static int ic_launcher_background = 2131165306;
        public static int ic_launcher_foreground = 2131165307;
        public static int splash = 2131165322;
    }
    public static final class id {
        private id() {}
        public static int appwidget_article_app_shares = 2131230784;
        public static int appwidget_article_image = 2131230785;
        public static int appwidget_article_meta = 2131230786;
        public static int appwidget_article_site_shares = 2131230787;
        public static int appwidget_article_source = 2131230788;
        public static int appwidget_article_source_spacer = 2131230789;
        public static int appwidget_article_text_background = 2131230790;
        public static int appwidget_article_title = 2131230791;
        public static int appwidget_button_next = 2131230792;
        public static int appwidget_error_message = 2131230793;
        public static int appwidget_icon = 2131230794;
        public static int appwidget_image_view = 2131230795;
        public static int appwidget_progressBar = 2131230796;
        public static int appwidget_separator = 2131230797;
        public static int appwidget_site_icon = 2131230798;
        public static int appwidget_transition = 2131230799;
        public static int separator = 2131230890;
        public static int splash_exit = 2131230897;
        public static int streamItem = 2131230905;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int appwidget_article_image = 2131427357;
        public static int appwidget_article_image_4_1 = 2131427358;
        public static int appwidget_article_image_4_1_enter = 2131427359;
        public static int appwidget_article_image_4_1_exit = 2131427360;
        public static int appwidget_article_image_enter = 2131427361;
        public static int appwidget_article_image_exit = 2131427362;
        public static int appwidget_article_image_meta = 2131427363;
        public static int appwidget_article_noimage = 2131427364;
        public static int appwidget_article_noimage_4_1 = 2131427365;
        public static int appwidget_article_noimage_4_1_enter = 2131427366;
        public static int appwidget_article_noimage_4_1_exit = 2131427367;
        public static int appwidget_article_noimage_4_3 = 2131427368;
        public static int appwidget_article_noimage_4_3_enter = 2131427369;
        public static int appwidget_article_noimage_4_3_exit = 2131427370;
        public static int appwidget_article_noimage_enter = 2131427371;
        public static int appwidget_article_noimage_exit = 2131427372;
        public static int appwidget_article_noimage_long = 2131427373;
        public static int appwidget_article_noimage_long_enter = 2131427374;
        public static int appwidget_article_noimage_long_exit = 2131427375;
        public static int appwidget_article_noimage_meta = 2131427376;
        public static int appwidget_configure = 2131427377;
        public static int appwidget_error = 2131427378;
        public static int appwidget_error_enter = 2131427379;
        public static int appwidget_error_exit = 2131427380;
        public static int appwidget_initial_layout = 2131427381;
        public static int appwidget_refresh = 2131427382;
        public static int appwidget_refresh_enter = 2131427383;
        public static int appwidget_refresh_exit = 2131427384;
        public static int appwidget_splash = 2131427385;
        public static int appwidget_splash_exit = 2131427386;
        public static int appwidget_transition = 2131427387;
        public static int configure_separator = 2131427391;
        public static int configure_stream_item = 2131427392;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class plurals {
        private plurals() {}
        public static int appwidget_days_ago = 2131558400;
        public static int appwidget_hours_ago = 2131558401;
        public static int appwidget_minutes_ago = 2131558402;
        public static int appwidget_months_ago = 2131558403;
        public static int appwidget_years_ago = 2131558404;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int appwidget_author_lowercase = 2131689501;
        public static int appwidget_author_override = 2131689502;
        public static int appwidget_bg_hide_colors = 2131689503;
        public static int appwidget_cfg_err_cat = 2131689504;
        public static int appwidget_err_account_access = 2131689505;
        public static int appwidget_err_bad_account = 2131689506;
        public static int appwidget_err_download = 2131689507;
        public static int appwidget_err_no_articles = 2131689508;
        public static int appwidget_refreshing = 2131689509;
        public static int appwidget_thousand_shares = 2131689510;
        public static int custom_url_scheme = 2131689537;
        public static int package_name = 2131689543;
        public static int title_activity_main = 2131689547;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int FeedlyWidgetTheme = 2131755179;
    }
    public static final class xml {
        private xml() {}
        public static int appwidget_info = 2131886080;
        public static int config = 2131886082;
        public static int file_paths = 2131886083;
    }
}
