package com.sellavia.talkhelper;

/**
 * Resource identifiers for the app's colors, drawables, mipmaps, strings and styles.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int control_background = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_monochrome = 0x7f020002;
        public static int ic_quick_settings_tile = 0x7f020003;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int app_version_label = 0x7f040001;
        public static int asr_model_label = 0x7f040002;
        public static int caption_listening = 0x7f040003;
        public static int caption_ready = 0x7f040004;
        public static int caption_starting = 0x7f040005;
        public static int control_close = 0x7f040006;
        public static int control_next = 0x7f040007;
        public static int control_pause = 0x7f040008;
        public static int control_previous = 0x7f040009;
        public static int control_resume = 0x7f04000a;
        public static int dedicated_close = 0x7f04000b;
        public static int dedicated_exit = 0x7f04000c;
        public static int dedicated_locked_message = 0x7f04000d;
        public static int dedicated_locked_title = 0x7f04000e;
        public static int dedicated_mode_label = 0x7f04000f;
        public static int dedicated_open_overlay_settings = 0x7f040010;
        public static int dedicated_open_system_settings = 0x7f040011;
        public static int dedicated_retry_home = 0x7f040012;
        public static int dedicated_role_denied = 0x7f040013;
        public static int dedicated_role_held = 0x7f040014;
        public static int dedicated_role_lost = 0x7f040015;
        public static int dedicated_role_not_requested = 0x7f040016;
        public static int dedicated_role_off = 0x7f040017;
        public static int dedicated_role_pending = 0x7f040018;
        public static int dedicated_settings_entry = 0x7f040019;
        public static int dedicated_settings_entry_description = 0x7f04001a;
        public static int dedicated_settings_title = 0x7f04001b;
        public static int error_audio_unavailable = 0x7f04001c;
        public static int error_fake_feed_release = 0x7f04001d;
        public static int error_fake_feed_unavailable = 0x7f04001e;
        public static int error_home_launcher_unavailable = 0x7f04001f;
        public static int error_home_role_settings = 0x7f040020;
        public static int error_microphone_start = 0x7f040021;
        public static int error_model_switch = 0x7f040022;
        public static int error_model_switch_blocked = 0x7f040023;
        public static int error_overlay_settings = 0x7f040024;
        public static int error_pcm_capture_debug_only = 0x7f040025;
        public static int error_pcm_capture_unavailable = 0x7f040026;
        public static int error_permission = 0x7f040027;
        public static int error_permission_settings = 0x7f040028;
        public static int error_recognition_failed = 0x7f040029;
        public static int error_recognition_start = 0x7f04002a;
        public static int error_replay_debug_only = 0x7f04002b;
        public static int error_replay_unavailable = 0x7f04002c;
        public static int model_switch_dialog_progress = 0x7f04002d;
        public static int model_switch_dialog_success = 0x7f04002e;
        public static int quick_settings_tile_label = 0x7f04002f;
        public static int status_listening = 0x7f040030;
        public static int status_loading = 0x7f040031;
        public static int status_model_switching = 0x7f040032;
        public static int status_no_earlier = 0x7f040033;
        public static int status_no_previous = 0x7f040034;
        public static int status_paused = 0x7f040035;
        public static int status_previous = 0x7f040036;
        public static int status_ready = 0x7f040037;
        public static int status_review = 0x7f040038;
        public static int status_review_boundary_error = 0x7f040039;
        public static int status_review_newer = 0x7f04003a;
        public static int status_stopping = 0x7f04003b;

        private string() {}
    }

    public static final class style {
        public static int Theme_TalkHelper = 0x7f050000;

        private style() {}
    }
}
