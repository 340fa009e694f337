package com.telravan.chat;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bubble_incoming     = 2131165313;
        public static int bubble_outgoing     = 2131165314;
        public static int circle_bg           = 2131165315;
        public static int circle_blue         = 2131165316;
        public static int circle_button_bg    = 2131165317;
        public static int circle_button_red   = 2131165318;
        public static int input_bg            = 2131165363;
    }

    public static final class layout {
        private layout() {}
        public static int activity_chat        = 2131427356;
        public static int activity_login       = 2131427357;
        public static int activity_voice_call  = 2131427358;
        public static int item_conversation    = 2131427377;
        public static int item_message         = 2131427378;
    }

    public static final class id {
        private id() {}
        public static int attachBtn            = 2131230805;
        public static int bubbleContainer      = 2131230823;
        public static int headerTitle          = 2131230946;
        public static int loginBtn             = 2131230983;
        public static int messageInput         = 2131231012;
        public static int messageText          = 2131231013;
        public static int messagesRecycler     = 2131231014;
        public static int newConvBtn           = 2131231059;
        public static int sendBtn              = 2131231140;
        public static int serverUrl            = 2131231141;
        public static int statusText           = 2131231176;
        public static int timeText             = 2131231213;
        public static int tokenInput           = 2131231218;
        public static int typingIndicator      = 2131231230;
        public static int micBtn               = 2131231015;
        public static int menuBtn              = 2131231010;
        public static int settingsBtn          = 2131231142;
        public static int drawerLayout         = 2131230901;
        public static int drawerPanel          = 2131230902;
        public static int conversationsRecycler = 2131230863;
        public static int btnMute              = 2131230822;
        public static int btnEndCall           = 2131230821;
        public static int callAvatar           = 2131230826;
        public static int callStatusText       = 2131230829;
        public static int callTranscriptText   = 2131230830;
        public static int callButtons          = 2131230827;
        public static int convIcon             = 2131230861;
        public static int convTitle            = 2131230862;
        public static int convDeleteBtn        = 2131230860;
        public static int errorText            = 2131230917;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher          = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name            = 2131755047;

        // Chat screen — top bar + message actions + labels.
        public static int chat_reply           = 2131755140;
        public static int chat_forward         = 2131755132;
        public static int chat_pinned          = 2131755138;
        public static int chat_unpinned        = 2131755144;
        public static int chat_online          = 2131755137;
        public static int chat_offline         = 2131755136;
        public static int chat_typing          = 2131755143;
        public static int chat_connecting      = 2131755128;
        public static int chat_bot_commands    = 2131755122;
        public static int chat_cmd_start       = 2131755125;
        public static int chat_cmd_help        = 2131755123;
        public static int chat_cmd_stats       = 2131755126;
        public static int chat_cmd_model       = 2131755124;
        public static int chat_cmd_style       = 2131755127;
        public static int chat_input_hint      = 2131755134;
        public static int chat_error           = 2131755131;
        public static int chat_avatar_title    = 2131755121;
        public static int chat_avatar_style    = 2131755120;
        public static int chat_avatar_default_backstory = 2131755116;
        public static int chat_avatar_generating = 2131755117;
        public static int chat_no_mic          = 2131755135;
        public static int chat_slide_cancel    = 2131755142;
        public static int chat_avatar_select   = 2131755119;
        public static int chat_avatar_next     = 2131755118;
        public static int chat_generating_avatar = 2131755133;
        public static int chat_download_first  = 2131755129;
        public static int chat_downloading_share = 2131755130;
        public static int chat_send_error     = 2131755141;
        public static int chat_pinned_message  = 2131755139;
        public static int action_copied        = 2131755035;
        public static int action_copy          = 2131755036;
        public static int action_copy_link     = 2131755037;
        public static int action_delete        = 2131755038;
        public static int action_forward       = 2131755039;
        public static int action_open_browser  = 2131755040;
        public static int action_pin           = 2131755041;
        public static int action_reply         = 2131755042;
        public static int action_save          = 2131755043;
        public static int action_share         = 2131755044;
        public static int action_unpin         = 2131755045;
        public static int downloading          = 2131755173;
        public static int downloaded           = 2131755172;
        public static int download_error       = 2131755171;
        public static int copied               = 2131755169;
        public static int error_generic        = 2131755175;
        public static int error_short          = 2131755177;
        public static int could_not_open       = 2131755170;
        public static int time_just_now        = 2131755390;
        public static int time_minutes_ago     = 2131755391;
        public static int time_hours_ago       = 2131755389;

        // Conversation list drawer
        public static int new_conversation     = 2131755318;
        public static int conversation_default = 2131755164;
        public static int conversations_empty  = 2131755167;
        public static int conversations_no_network = 2131755168;
        public static int conversations_delete_title = 2131755166;
        public static int conversations_delete_message = 2131755165;
        public static int cancel               = 2131755112;
        public static int btn_delete           = 2131755084;

        // Top-bar burger menu
        public static int menu_settings        = 2131755253;
        public static int menu_personality     = 2131755251;
        public static int menu_profile         = 2131755252;
        public static int menu_gallery         = 2131755249;
        public static int menu_tools           = 2131755254;
        public static int menu_logout          = 2131755250;

        // Gallery screen
        public static int gallery_title        = 2131755186;
        public static int gallery_filter_all   = 2131755182;
        public static int gallery_filter_images = 2131755183;
        public static int gallery_filter_videos = 2131755184;
        public static int gallery_empty        = 2131755181;
        public static int gallery_loading_error = 2131755185;
        public static int btn_save             = 2131755086;
        public static int btn_save_file        = 2131755087;
        public static int btn_share            = 2131755088;
        public static int saved_file           = 2131755332;
        public static int saved_ok             = 2131755333;
        public static int save_error           = 2131755331;
        public static int size_bytes           = 2131755374;
        public static int size_kb              = 2131755376;
        public static int size_mb              = 2131755377;
        public static int size_gb              = 2131755375;

        // Personality (bot_*) + shared OK.
        public static int bot_customize_title      = 2131755056;
        public static int bot_name_section         = 2131755064;
        public static int bot_name_hint            = 2131755063;
        public static int bot_description_section  = 2131755058;
        public static int bot_description_hint     = 2131755057;
        public static int bot_gender_section       = 2131755061;
        public static int bot_gender_male          = 2131755060;
        public static int bot_gender_female        = 2131755059;
        public static int bot_language_section     = 2131755062;
        public static int bot_style_section        = 2131755077;
        public static int bot_style_1              = 2131755067;
        public static int bot_style_2              = 2131755069;
        public static int bot_style_3              = 2131755070;
        public static int bot_style_4              = 2131755071;
        public static int bot_style_5              = 2131755072;
        public static int bot_style_6              = 2131755073;
        public static int bot_style_7              = 2131755074;
        public static int bot_style_8              = 2131755075;
        public static int bot_style_9              = 2131755076;
        public static int bot_style_10             = 2131755068;
        public static int bot_save_error           = 2131755065;
        public static int bot_settings_saved       = 2131755066;
        public static int btn_ok                   = 2131755085;

        // Style labels
        public static int style_1              = 2131755379;
        public static int style_2              = 2131755381;
        public static int style_3              = 2131755382;
        public static int style_4              = 2131755383;
        public static int style_5              = 2131755384;
        public static int style_6              = 2131755385;
        public static int style_7              = 2131755386;
        public static int style_8              = 2131755387;
        public static int style_9              = 2131755388;
        public static int style_10             = 2131755380;
        public static int gender_not_set       = 2131755187;

        // ── Profile ─────────────────────────────────────────
        public static int profile_name_section  = 2131755329;
        public static int profile_name_hint     = 2131755328;
        public static int user_gender_section   = 2131755392;
        public static int profile_age_section   = 2131755326;
        public static int profile_age_hint      = 2131755325;
        public static int profile_gender_section = 2131755327;

        // ── Settings (settings_*) ───────────────────────────
        public static int settings_title        = 2131755363;
        public static int settings_balance      = 2131755342;
        public static int settings_google_unavailable = 2131755349;
        public static int settings_current_balance = 2131755347;
        public static int billing_success       = 2131755054;
        public static int billing_cancelled     = 2131755049;
        public static int billing_error         = 2131755050;
        public static int billing_server_error  = 2131755053;
        public static int billing_launch_error  = 2131755051;
        public static int billing_verification_error = 2131755055;
        public static int billing_product_not_found = 2131755052;
        public static int settings_auto_topup   = 2131755340;
        public static int settings_when_below   = 2131755371;
        public static int settings_topup_to     = 2131755368;
        public static int settings_topup_card   = 2131755366;
        public static int settings_topup_google = 2131755367;
        public static int settings_topup_balance = 2131755365;
        public static int settings_no_browser   = 2131755358;
        public static int settings_auto_topup_section = 2131755341;
        public static int settings_language     = 2131755356;
        public static int settings_theme        = 2131755362;
        public static int settings_font_size    = 2131755348;
        public static int settings_ai           = 2131755338;
        public static int settings_bot_personality = 2131755343;
        public static int settings_profile      = 2131755359;
        public static int settings_version      = 2131755370;
        public static int settings_group_main   = 2131755351;
        public static int settings_group_voice  = 2131755353;
        public static int settings_group_media  = 2131755352;
        public static int settings_group_gender = 2131755350;
        public static int settings_appearance   = 2131755339;
        public static int voice_mode_section    = 2131755394;
        public static int presentation_section  = 2131755324;
        public static int intelligence_section  = 2131755191;
        public static int provider_section      = 2131755330;
        public static int image_model_section   = 2131755190;
        public static int video_model_section   = 2131755393;
        public static int music_model_section   = 2131755317;
        public static int settings_image_model  = 2131755354;
        public static int settings_image_model_title = 2131755355;
        public static int settings_tools        = 2131755364;
        public static int settings_user         = 2131755369;
        public static int settings_profile_btn  = 2131755360;
        public static int settings_server       = 2131755361;
        public static int settings_logout       = 2131755357;
        public static int settings_call_voice   = 2131755345;
        public static int settings_call_voice_title = 2131755346;
        public static int settings_call_model   = 2131755344;

        // ── Voice call (call_*) ─────────────────────────────
        public static int call_listening              = 2131755096;
        public static int call_processing             = 2131755106;
        public static int call_speaking               = 2131755109;
        public static int call_connecting             = 2131755092;
        public static int call_connected              = 2131755091;
        public static int call_reconnecting           = 2131755108;
        public static int call_reconnect_failed       = 2131755107;
        public static int call_connection_lost        = 2131755093;
        public static int call_ended                  = 2131755094;
        public static int call_error                  = 2131755095;
        public static int call_transcript_you         = 2131755111;
        public static int call_transcript_bot         = 2131755110;
        public static int call_btn_mute               = 2131755089;
        public static int call_btn_speaker            = 2131755090;
        public static int call_mic_required           = 2131755097;
        public static int call_not_authorized         = 2131755098;

        // ── Login screen (login_*) ──────────────────────────
        public static int login_title         = 2131755210;
        public static int login_subtitle      = 2131755209;
        public static int login_email_label   = 2131755194;
        public static int login_email_hint    = 2131755193;
        public static int login_password_label = 2131755202;
        public static int login_password_hint = 2131755201;
        public static int login_server_label  = 2131755204;
        public static int login_server_hint   = 2131755203;
        public static int login_sign_in       = 2131755205;
        public static int login_sign_up       = 2131755206;
        public static int login_signing_in    = 2131755207;
        public static int login_signing_up    = 2131755208;
        public static int login_error_code    = 2131755195;
        public static int login_error_email   = 2131755197;
        public static int login_error_password = 2131755199;
        public static int login_error_server  = 2131755200;
        public static int login_error_connection = 2131755196;
        public static int login_error_generic = 2131755198;
    }

    public static final class style {
        private style() {}
        public static int Theme_OpenClawChat  = 2131821169;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths          = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
