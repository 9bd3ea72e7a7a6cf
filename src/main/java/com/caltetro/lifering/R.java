package com.caltetro.lifering;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099717;
        public static int splash_background = 2131099748;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230848;
        public static int ic_widget_battery = 2131230850;
        public static int ic_widget_calories = 2131230851;
        public static int ic_widget_distance = 2131230852;
        public static int ic_widget_heart = 2131230853;
        public static int ic_widget_sleep = 2131230854;
        public static int ic_widget_spo2 = 2131230855;
        public static int ic_widget_steps = 2131230856;
        public static int ic_widget_stress = 2131230857;
        public static int jpush_btn_bg_green_playable = 2131230858;
        public static int jpush_ic_action_cancle = 2131230859;
        public static int jpush_ic_action_close = 2131230860;
        public static int jpush_ic_action_close2 = 2131230861;
        public static int jpush_ic_richpush_actionbar_back = 2131230862;
        public static int jpush_ic_richpush_actionbar_divider = 2131230863;
        public static int jpush_richpush_btn_selector = 2131230864;
        public static int jpush_richpush_progressbar = 2131230865;
        public static int launch_background = 2131230866;
        public static int push_pure_close = 2131230881;
        public static int splash_lifering_logo = 2131230882;
        public static int splash_transparent = 2131230883;
        public static int startup_dual_ring_logo = 2131230884;
        public static int startup_launch_layers = 2131230885;
        public static int startup_system_icon = 2131230886;
        public static int stat_sys_third_app_notify = 2131230887;
        public static int widget_background = 2131230910;
        public static int widget_badge_sleep = 2131230911;
        public static int widget_badge_steps = 2131230912;
        public static int widget_badge_vitals = 2131230913;
        public static int widget_chart_background = 2131230914;
        public static int widget_chart_line_calm = 2131230915;
        public static int widget_chart_line_calm_wide = 2131230916;
        public static int widget_chart_line_syncing = 2131230917;
        public static int widget_chart_line_syncing_wide = 2131230918;
        public static int widget_device_connected = 2131230919;
        public static int widget_device_disconnected = 2131230920;
        public static int widget_hero_background = 2131230921;
        public static int widget_icon_bg_calories = 2131230922;
        public static int widget_icon_bg_distance = 2131230923;
        public static int widget_icon_bg_heart = 2131230924;
        public static int widget_icon_bg_sleep = 2131230925;
        public static int widget_icon_bg_spo2 = 2131230926;
        public static int widget_icon_bg_steps = 2131230927;
        public static int widget_icon_bg_stress = 2131230928;
        public static int widget_panel_background = 2131230929;
        public static int widget_pill_background = 2131230930;
        public static int widget_progress_bar_sleep = 2131230931;
        public static int widget_progress_bar_steps = 2131230932;
        public static int widget_tile_background = 2131230933;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int gentle_reminder = 2131689472;
        public static int warning_alert = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int ble_service_channel_name = 2131755039;
        public static int diagnostic_share_subject = 2131755096;
        public static int diagnostic_share_text = 2131755097;
        public static int jg_channel_name_p_default = 2131755122;
        public static int jg_channel_name_p_high = 2131755123;
        public static int jg_channel_name_p_low = 2131755124;
        public static int jg_channel_name_p_min = 2131755125;
        public static int permission_assist_accessibility_desc = 2131755131;
        public static int push_feedback_duplicate = 2131755133;
        public static int push_feedback_inappropriate = 2131755134;
        public static int push_feedback_low_quality = 2131755135;
        public static int push_feedback_not_interested = 2131755136;
        public static int resident_notification_title = 2131755137;
        public static int widget_battery_charging = 2131755152;
        public static int widget_battery_normal = 2131755153;
        public static int widget_description = 2131755154;
        public static int widget_description_bar = 2131755155;
        public static int widget_description_large = 2131755156;
        public static int widget_description_sleep = 2131755157;
        public static int widget_description_sleep_bar = 2131755158;
        public static int widget_description_sleep_large = 2131755159;
        public static int widget_description_sleep_wide = 2131755160;
        public static int widget_description_steps = 2131755161;
        public static int widget_description_steps_bar = 2131755162;
        public static int widget_description_steps_large = 2131755163;
        public static int widget_description_steps_wide = 2131755164;
        public static int widget_description_wide = 2131755165;
        public static int widget_device_image_desc = 2131755166;
        public static int widget_label_2x2 = 2131755167;
        public static int widget_label_4x1 = 2131755168;
        public static int widget_label_4x2 = 2131755169;
        public static int widget_label_4x4 = 2131755170;
        public static int widget_label_sleep_2x2 = 2131755171;
        public static int widget_label_sleep_4x1 = 2131755172;
        public static int widget_label_sleep_4x2 = 2131755173;
        public static int widget_label_sleep_4x4 = 2131755174;
        public static int widget_label_steps_2x2 = 2131755175;
        public static int widget_label_steps_4x1 = 2131755176;
        public static int widget_label_steps_4x2 = 2131755177;
        public static int widget_label_steps_4x4 = 2131755178;
        public static int widget_metric_calories = 2131755179;
        public static int widget_metric_deep_sleep = 2131755180;
        public static int widget_metric_distance = 2131755181;
        public static int widget_metric_light_sleep = 2131755182;
        public static int widget_panel_device_title = 2131755183;
        public static int widget_panel_sleep_title = 2131755184;
        public static int widget_panel_steps_title = 2131755185;
        public static int widget_panel_vitals_title = 2131755186;
        public static int widget_placeholder = 2131755187;
        public static int widget_sleep_title = 2131755188;
        public static int widget_steps_title = 2131755189;
        public static int widget_unit_steps = 2131755190;
        public static int widget_updated_at = 2131755191;

        private string() {
        }
    }

    public static final class style {
        public static int JPushTheme = 2131820707;
        public static int LaunchTheme = 2131820708;
        public static int MyDialogStyle = 2131820709;
        public static int NativeSplashTheme = 2131820710;
        public static int NormalTheme = 2131820711;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int health_widget_info_2x2 = 2131951620;
        public static int health_widget_info_4x1 = 2131951621;
        public static int health_widget_info_4x2 = 2131951622;
        public static int health_widget_info_4x4 = 2131951623;
        public static int jpush_file_paths = 2131951625;
        public static int sleep_widget_info_2x2 = 2131951627;
        public static int sleep_widget_info_4x1 = 2131951628;
        public static int sleep_widget_info_4x2 = 2131951629;
        public static int sleep_widget_info_4x4 = 2131951630;
        public static int steps_widget_info_2x2 = 2131951631;
        public static int steps_widget_info_4x1 = 2131951632;
        public static int steps_widget_info_4x2 = 2131951633;
        public static int steps_widget_info_4x4 = 2131951634;

        private xml() {
        }
    }

    public static final class id_2 {
        public static int actionbarLayoutId = 2131296313;
        public static int banner_body = 2131296329;
        public static int banner_content_root = 2131296330;
        public static int banner_image = 2131296331;
        public static int banner_image_only = 2131296332;
        public static int banner_root = 2131296333;
        public static int banner_text_container = 2131296334;
        public static int banner_title = 2131296335;
        public static int download_success_size = 2131296367;
        public static int fullWebView = 2131296383;
        public static int imgRichpushBtnBack = 2131296401;
        public static int imgView = 2131296402;
        public static int jad_action = 2131296406;
        public static int jad_desc = 2131296407;
        public static int jad_download_size = 2131296408;
        public static int jad_download_status = 2131296409;
        public static int jad_download_success = 2131296410;
        public static int jad_download_success_status = 2131296411;
        public static int jad_download_text = 2131296412;
        public static int jad_icon = 2131296413;
        public static int jad_root_view = 2131296414;
        public static int layout_version_2 = 2131296418;
        public static int popLayoutId = 2131296444;
        public static int pushPrograssBar = 2131296450;
        public static int push_big_bigtext_defaultView = 2131296451;
        public static int push_big_bigview_defaultView = 2131296452;
        public static int push_big_defaultView = 2131296453;
        public static int push_big_notification = 2131296454;
        public static int push_big_notification_content = 2131296455;
        public static int push_big_notification_date = 2131296456;
        public static int push_big_notification_icon = 2131296457;
        public static int push_big_notification_icon2 = 2131296458;
        public static int push_big_notification_title = 2131296459;
        public static int push_big_pic_default_Content = 2131296460;
        public static int push_big_text_notification_area = 2131296461;
        public static int push_notification_banner_icon = 2131296462;
        public static int push_notification_banner_img = 2131296463;
        public static int push_notification_banner_layout = 2131296464;
        public static int push_notification_big_icon = 2131296465;
        public static int push_notification_content = 2131296466;
        public static int push_notification_content_one_line = 2131296467;
        public static int push_notification_date = 2131296468;
        public static int push_notification_dot = 2131296469;
        public static int push_notification_fb_content = 2131296470;
        public static int push_notification_fb_content_no_like1 = 2131296471;
        public static int push_notification_fb_content_no_like2 = 2131296472;
        public static int push_notification_fb_content_no_like3 = 2131296473;
        public static int push_notification_fb_content_no_like4 = 2131296474;
        public static int push_notification_for_bottom_margin = 2131296475;
        public static int push_notification_header_expand = 2131296476;
        public static int push_notification_header_neg_fb = 2131296477;
        public static int push_notification_layout_lefttop = 2131296478;
        public static int push_notification_layout_time = 2131296479;
        public static int push_notification_main_layout = 2131296480;
        public static int push_notification_null = 2131296481;
        public static int push_notification_small_icon = 2131296482;
        public static int push_notification_style_1 = 2131296483;
        public static int push_notification_style_1_banner_icon = 2131296484;
        public static int push_notification_style_1_big_icon = 2131296485;
        public static int push_notification_style_1_content = 2131296486;
        public static int push_notification_style_1_date = 2131296487;
        public static int push_notification_style_1_main_layout = 2131296488;
        public static int push_notification_style_1_title = 2131296489;
        public static int push_notification_style_default = 2131296490;
        public static int push_notification_sub_title = 2131296491;
        public static int push_notification_title = 2131296492;
        public static int push_pure_bigview_banner = 2131296493;
        public static int push_pure_bigview_expanded = 2131296494;
        public static int push_pure_close = 2131296495;
        public static int push_root_view = 2131296496;
        public static int rlRichpushTitleBar = 2131296503;
        public static int tvRichpushTitle = 2131296583;
        public static int v21 = 2131296591;
        public static int widget_app_brand = 2131296601;
        public static int widget_bar_hr = 2131296602;
        public static int widget_bar_sleep = 2131296603;
        public static int widget_bar_steps = 2131296604;
        public static int widget_battery = 2131296605;
        public static int widget_chart_image = 2131296606;
        public static int widget_device_image = 2131296607;
        public static int widget_device_name = 2131296608;
        public static int widget_hero_hint = 2131296609;
        public static int widget_hero_label = 2131296610;
        public static int widget_hero_panel = 2131296611;
        public static int widget_hero_value = 2131296612;
        public static int widget_hr_value = 2131296613;
        public static int widget_metric_1_label = 2131296614;
        public static int widget_metric_1_value = 2131296615;
        public static int widget_metric_2_label = 2131296616;
        public static int widget_metric_2_value = 2131296617;
        public static int widget_metric_3_label = 2131296618;
        public static int widget_metric_3_value = 2131296619;
        public static int widget_metric_4_label = 2131296620;
        public static int widget_metric_4_value = 2131296621;
        public static int widget_panel_device = 2131296622;
        public static int widget_panel_sleep = 2131296623;
        public static int widget_panel_steps = 2131296624;
        public static int widget_panel_vitals = 2131296625;
        public static int widget_root = 2131296626;
        public static int widget_sleep_deep = 2131296627;
        public static int widget_sleep_light = 2131296628;
        public static int widget_sleep_progress = 2131296629;
        public static int widget_sleep_quality = 2131296630;
        public static int widget_sleep_score_badge = 2131296631;
        public static int widget_sleep_status_hint = 2131296632;
        public static int widget_sleep_sub = 2131296633;
        public static int widget_sleep_value = 2131296634;
        public static int widget_spo2_badge = 2131296635;
        public static int widget_status_detail = 2131296636;
        public static int widget_status_title = 2131296637;
        public static int widget_steps_calories = 2131296638;
        public static int widget_steps_distance = 2131296639;
        public static int widget_steps_goal = 2131296640;
        public static int widget_steps_progress = 2131296641;
        public static int widget_steps_rate_badge = 2131296642;
        public static int widget_steps_status_hint = 2131296643;
        public static int widget_steps_sub = 2131296644;
        public static int widget_steps_value = 2131296645;
        public static int widget_stress_hint = 2131296646;
        public static int widget_updated_at = 2131296647;
        public static int wvPopwin = 2131296654;

        private id_2() {
        }
    }

    public static final class layout {
        public static int jpush_inapp_banner = 2131492900;
        public static int jpush_popwin_layout = 2131492901;
        public static int jpush_webview_layout = 2131492902;
        public static int push_download_notification_layout = 2131492934;
        public static int push_expandable_big_image_notification = 2131492935;
        public static int push_expandable_big_text_notification = 2131492936;
        public static int push_notification = 2131492937;
        public static int push_notification_large = 2131492938;
        public static int push_notification_middle = 2131492939;
        public static int push_pure_pic_notification_f6 = 2131492940;
        public static int push_pure_pic_notification_f7 = 2131492941;
        public static int push_pure_pic_notification_f8 = 2131492942;
        public static int push_pure_pic_notification_f9 = 2131492943;
        public static int push_pure_pic_notification_f9_275 = 2131492944;
        public static int widget_health = 2131492956;
        public static int widget_health_bar = 2131492957;
        public static int widget_health_large = 2131492958;
        public static int widget_health_wide = 2131492959;
        public static int widget_sleep_2x2 = 2131492960;
        public static int widget_sleep_bar = 2131492961;
        public static int widget_sleep_large = 2131492962;
        public static int widget_sleep_wide = 2131492963;
        public static int widget_steps_2x2 = 2131492964;
        public static int widget_steps_bar = 2131492965;
        public static int widget_steps_large = 2131492966;
        public static int widget_steps_wide = 2131492967;

        private layout() {
        }
    }
}
