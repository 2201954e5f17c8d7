package com.syrilix.player;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int scale_down = 2130772014;
        public static int scale_up = 2130772015;
        public static int slide_in_left = 2130772016;
        public static int slide_in_right = 2130772017;
        public static int slide_out_left = 2130772018;
        public static int slide_out_right = 2130772019;

        private anim() {
        }
    }

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_purple = 2131034141;
        public static int accent_red = 2131034142;
        public static int accent_yellow = 2131034143;
        public static int background_dark = 2131034146;
        public static int background_light = 2131034149;
        public static int batch_selected_bg = 2131034152;
        public static int colorAccent = 2131034165;
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
        public static int player_bg = 2131034870;
        public static int player_bg_light = 2131034871;
        public static int text_primary = 2131034892;
        public static int text_primary_light = 2131034893;
        public static int text_secondary = 2131034894;
        public static int text_secondary_light = 2131034895;

        private color() {
        }
    }

    public static final class dimen {
        public static int album_art_size = 2131099729;
        public static int batch_toolbar_height = 2131099731;
        public static int car_album_art_size = 2131099732;
        public static int car_icon_size = 2131099733;
        public static int car_lyric_size = 2131099734;
        public static int car_play_button_size = 2131099735;
        public static int car_title_size = 2131099736;
        public static int equalizer_band_height = 2131099799;
        public static int equalizer_band_width = 2131099800;
        public static int icon_size_large = 2131099811;
        public static int icon_size_medium = 2131099812;
        public static int icon_size_small = 2131099813;
        public static int lrc_active_size = 2131099817;
        public static int lrc_line_height = 2131099818;
        public static int lrc_normal_size = 2131099819;
        public static int margin_large = 2131100202;
        public static int margin_medium = 2131100203;
        public static int margin_small = 2131100204;
        public static int margin_tiny = 2131100205;
        public static int mini_player_height = 2131100243;
        public static int player_album_art_size = 2131100456;
        public static int search_bar_height = 2131100457;
        public static int text_size_large = 2131100458;
        public static int text_size_medium = 2131100459;
        public static int text_size_small = 2131100460;
        public static int text_size_tiny = 2131100461;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_frosted_glass = 2131165305;
        public static int bg_mini_player = 2131165306;
        public static int bg_rounded_square = 2131165307;
        public static int bg_search_bar = 2131165308;
        public static int ic_add = 2131165322;
        public static int ic_batch = 2131165324;
        public static int ic_close = 2131165327;
        public static int ic_default_album = 2131165328;
        public static int ic_delete = 2131165329;
        public static int ic_edit = 2131165330;
        public static int ic_launcher_background = 2131165332;
        public static int ic_music_note = 2131165340;
        public static int ic_next = 2131165341;
        public static int ic_pause = 2131165342;
        public static int ic_play = 2131165343;
        public static int ic_playlist = 2131165344;
        public static int ic_prev = 2131165345;
        public static int ic_repeat = 2131165346;
        public static int ic_repeat_one = 2131165347;
        public static int ic_search = 2131165348;
        public static int ic_settings = 2131165350;
        public static int ic_shuffle = 2131165351;

        private drawable() {
        }
    }

    public static final class id {
        public static int album_art_container = 2131230792;
        public static int batch_toolbar = 2131230811;
        public static int btn_color_picker = 2131230821;
        public static int btn_pick_cover = 2131230822;
        public static int cb_select = 2131230829;
        public static int et_playlist_name = 2131230906;
        public static int et_search = 2131230907;
        public static int fragment_container = 2131230925;
        public static int iv_add_to_playlist = 2131230959;
        public static int iv_album_art = 2131230960;
        public static int iv_batch = 2131230961;
        public static int iv_batch_exit = 2131230962;
        public static int iv_cover = 2131230963;
        public static int iv_delete = 2131230964;
        public static int iv_delete_playlist = 2131230965;
        public static int iv_edit_playlist = 2131230966;
        public static int iv_folder_icon = 2131230967;
        public static int iv_mini_album_art = 2131230968;
        public static int iv_next = 2131230969;
        public static int iv_play_mode = 2131230970;
        public static int iv_play_pause = 2131230971;
        public static int iv_playlist = 2131230972;
        public static int iv_previous = 2131230973;
        public static int iv_select_all = 2131230974;
        public static int iv_settings = 2131230975;
        public static int ll_bands_container = 2131230988;
        public static int mini_player_bar = 2131231020;
        public static int mini_player_container = 2131231021;
        public static int rb_album_asc = 2131231111;
        public static int rb_artist_asc = 2131231112;
        public static int rb_duration_asc = 2131231113;
        public static int rb_duration_desc = 2131231114;
        public static int rb_name_asc = 2131231115;
        public static int rb_name_desc = 2131231116;
        public static int rb_timer_15 = 2131231117;
        public static int rb_timer_30 = 2131231118;
        public static int rb_timer_45 = 2131231119;
        public static int rb_timer_60 = 2131231120;
        public static int rb_timer_off = 2131231121;
        public static int rg_sort_options = 2131231125;
        public static int rg_timer_options = 2131231126;
        public static int root_layout = 2131231131;
        public static int rv_folders = 2131231134;
        public static int rv_playlists = 2131231135;
        public static int rv_queue = 2131231136;
        public static int rv_settings = 2131231137;
        public static int rv_songs = 2131231138;
        public static int scroll_car_lyrics = 2131231148;
        public static int scroll_lyrics = 2131231149;
        public static int seek_bar = 2131231161;
        public static int seek_text_alpha = 2131231162;
        public static int seek_text_size = 2131231163;
        public static int seek_x_offset = 2131231164;
        public static int seek_y_offset = 2131231165;
        public static int spinner_preset = 2131231186;
        public static int switch_setting = 2131231209;
        public static int switch_status_bar_lyric = 2131231210;
        public static int tv_artist = 2131231257;
        public static int tv_artist_name = 2131231258;
        public static int tv_author = 2131231259;
        public static int tv_batch_add_playlist = 2131231260;
        public static int tv_batch_delete = 2131231261;
        public static int tv_batch_hide = 2131231262;
        public static int tv_batch_play_next = 2131231263;
        public static int tv_car_lyrics = 2131231264;
        public static int tv_current_time = 2131231265;
        public static int tv_folder_info = 2131231266;
        public static int tv_folder_name = 2131231267;
        public static int tv_folder_title = 2131231268;
        public static int tv_lrc_line = 2131231269;
        public static int tv_lyrics = 2131231270;
        public static int tv_mini_song_name = 2131231271;
        public static int tv_playback_speed = 2131231272;
        public static int tv_playlist_header = 2131231273;
        public static int tv_playlist_name = 2131231274;
        public static int tv_select_all = 2131231275;
        public static int tv_selected_count = 2131231276;
        public static int tv_setting_summary = 2131231277;
        public static int tv_setting_title = 2131231278;
        public static int tv_setting_value = 2131231279;
        public static int tv_song_count = 2131231280;
        public static int tv_song_name = 2131231281;
        public static int tv_song_title = 2131231282;
        public static int tv_title = 2131231283;
        public static int tv_total_time = 2131231284;
        public static int view_indicator = 2131231291;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_music = 2131427356;
        public static int dialog_batch_select = 2131427373;
        public static int dialog_equalizer = 2131427374;
        public static int dialog_new_playlist = 2131427375;
        public static int dialog_sleep_timer = 2131427376;
        public static int dialog_sort_options = 2131427377;
        public static int fragment_folder_browser = 2131427378;
        public static int fragment_local_music = 2131427379;
        public static int fragment_lyrics = 2131427380;
        public static int fragment_play_queue = 2131427381;
        public static int fragment_player = 2131427382;
        public static int fragment_player_car = 2131427383;
        public static int fragment_playlist = 2131427384;
        public static int fragment_settings = 2131427385;
        public static int fragment_status_bar_lyric = 2131427386;
        public static int item_add_playlist = 2131427387;
        public static int item_folder = 2131427388;
        public static int item_lrc_line = 2131427389;
        public static int item_playlist = 2131427390;
        public static int item_queue = 2131427391;
        public static int item_setting = 2131427392;
        public static int item_song = 2131427393;
        public static int item_song_batch = 2131427394;
        public static int mini_player_bar = 2131427414;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accent_color = 2131689499;
        public static int add_playlist = 2131689500;
        public static int add_to_playlist = 2131689501;
        public static int added_to_playlist = 2131689502;
        public static int added_to_queue_next = 2131689503;
        public static int app_name = 2131689505;
        public static int background_effect = 2131689507;
        public static int bass_boost = 2131689508;
        public static int batch_delete_confirm = 2131689509;
        public static int batch_select = 2131689510;
        public static int cancel = 2131689517;
        public static int cd_rotate_mode = 2131689518;
        public static int classical = 2131689522;
        public static int confirm = 2131689524;
        public static int confirm_delete = 2131689525;
        public static int default_player = 2131689526;
        public static int delete = 2131689527;
        public static int delete_confirm_message = 2131689528;
        public static int delete_local = 2131689529;
        public static int delete_selected = 2131689530;
        public static int deselect_all = 2131689531;
        public static int edit = 2131689532;
        public static int equalizer = 2131689533;
        public static int flat = 2131689539;
        public static int folder_browser = 2131689540;
        public static int jazz = 2131689544;
        public static int local_music = 2131689545;
        public static int lyrics = 2131689546;
        public static int next = 2131689647;
        public static int no_music_files = 2131689648;
        public static int no_songs = 2131689649;
        public static int pause = 2131689655;
        public static int play = 2131689656;
        public static int play_next = 2131689657;
        public static int play_queue = 2131689658;
        public static int playlist = 2131689659;
        public static int playlist_name = 2131689660;
        public static int pop = 2131689661;
        public static int previous = 2131689662;
        public static int remove_from_list = 2131689663;
        public static int remove_from_queue = 2131689664;
        public static int removed_from_queue = 2131689665;
        public static int repeat_all = 2131689666;
        public static int repeat_one = 2131689667;
        public static int rock = 2131689668;
        public static int search = 2131689669;
        public static int select_all = 2131689674;
        public static int selected_count = 2131689675;
        public static int sequential = 2131689676;
        public static int settings = 2131689677;
        public static int shuffle = 2131689678;
        public static int sleep_timer = 2131689681;
        public static int sleep_timer_cancelled = 2131689682;
        public static int sleep_timer_set = 2131689683;
        public static int sort = 2131689684;
        public static int status_bar_lyric = 2131689685;
        public static int theme_dark = 2131689687;
        public static int theme_follow_system = 2131689688;
        public static int theme_light = 2131689689;
        public static int unknown_album = 2131689690;
        public static int unknown_artist = 2131689691;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_Light = 2131755020;

        private style() {
        }
    }
}
