package com.ixtebex.vault;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int vault_accent = 2131034885;
        public static int vault_accent_2 = 2131034886;
        public static int vault_amber = 2131034887;
        public static int vault_bg = 2131034888;
        public static int vault_border = 2131034889;
        public static int vault_bottom_bar = 2131034890;
        public static int vault_danger = 2131034891;
        public static int vault_fg = 2131034892;
        public static int vault_input = 2131034893;
        public static int vault_muted = 2131034894;
        public static int vault_purple = 2131034895;
        public static int vault_soft = 2131034896;
        public static int vault_surface = 2131034897;
        public static int vault_surface_2 = 2131034898;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_banner = 2131165305;
        public static int bg_bottom_bar = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_input = 2131165308;
        public static int bg_nav_active = 2131165309;
        public static int bg_note_box = 2131165310;
        public static int bg_recovery_box = 2131165311;
    }

    public static final class id {
        private id() {}
        public static int af_error = 2131230792;
        public static int af_gen_fill_btn = 2131230793;
        public static int af_master_input = 2131230794;
        public static int af_picker_box = 2131230795;
        public static int af_picker_list = 2131230796;
        public static int af_sub = 2131230797;
        public static int af_title = 2131230798;
        public static int af_unlock_box = 2131230799;
        public static int af_unlock_btn = 2131230800;
        public static int autofill_banner = 2131230817;
        public static int autofill_banner_text = 2131230818;
        public static int autofill_enable_btn = 2131230819;
        public static int bottom_nav_bar = 2131230829;
        public static int btn_lock = 2131230834;
        public static int chip_account = 2131230850;
        public static int chip_all = 2131230851;
        public static int chip_favorites = 2131230852;
        public static int chip_network = 2131230853;
        public static int chip_note = 2131230854;
        public static int chip_recovery = 2131230855;
        public static int d_char_count = 2131230880;
        public static int d_ctx_hint = 2131230881;
        public static int d_favorite = 2131230882;
        public static int d_gen_btn = 2131230883;
        public static int d_notes = 2131230884;
        public static int d_notes_wrap = 2131230885;
        public static int d_pw_strength = 2131230886;
        public static int d_secret = 2131230887;
        public static int d_secret_multi_label = 2131230888;
        public static int d_secret_multi_wrap = 2131230889;
        public static int d_secret_multiline = 2131230890;
        public static int d_secret_single_wrap = 2131230891;
        public static int d_title = 2131230892;
        public static int d_type_account = 2131230893;
        public static int d_type_network = 2131230894;
        public static int d_type_note = 2131230895;
        public static int d_type_recovery = 2131230896;
        public static int d_url = 2131230897;
        public static int d_url_wrap = 2131230898;
        public static int d_user = 2131230899;
        public static int d_user_wrap = 2131230900;
        public static int empty_view = 2131230939;
        public static int entries_recycler = 2131230944;
        public static int fab_add = 2131230949;
        public static int g_copy = 2131230967;
        public static int g_digits = 2131230968;
        public static int g_len_label = 2131230969;
        public static int g_lower = 2131230970;
        public static int g_output = 2131230971;
        public static int g_roll = 2131230972;
        public static int g_seek = 2131230973;
        public static int g_symbols = 2131230974;
        public static int g_upper = 2131230975;
        public static int gate_confirm = 2131230976;
        public static int gate_confirm_wrap = 2131230977;
        public static int gate_container = 2131230978;
        public static int gate_error = 2131230979;
        public static int gate_import = 2131230980;
        public static int gate_master = 2131230981;
        public static int gate_reset = 2131230982;
        public static int gate_strength = 2131230983;
        public static int gate_sub = 2131230984;
        public static int gate_submit = 2131230985;
        public static int gate_title = 2131230986;
        public static int header_subtitle = 2131230995;
        public static int item_block_copy = 2131231018;
        public static int item_block_reveal = 2131231019;
        public static int item_block_val = 2131231020;
        public static int item_block_wrap = 2131231021;
        public static int item_cat = 2131231022;
        public static int item_copy_secret = 2131231023;
        public static int item_copy_user = 2131231024;
        public static int item_delete_btn = 2131231025;
        public static int item_edit_btn = 2131231026;
        public static int item_fav_btn = 2131231027;
        public static int item_notes = 2131231028;
        public static int item_reveal_btn = 2131231029;
        public static int item_secret_row = 2131231030;
        public static int item_secret_val = 2131231031;
        public static int item_strength_badge = 2131231032;
        public static int item_title = 2131231033;
        public static int item_url = 2131231035;
        public static int item_user_row = 2131231036;
        public static int item_user_val = 2131231037;
        public static int nav_generator = 2131231110;
        public static int nav_more = 2131231111;
        public static int nav_sync = 2131231112;
        public static int nav_vault = 2131231113;
        public static int root_container = 2131231179;
        public static int search_input = 2131231198;
        public static int vault_container = 2131231298;
        public static int vault_top_wrap = 2131231299;
    }

    public static final class layout {
        private layout() {}
        public static int activity_autofill_auth = 2131427356;
        public static int activity_main = 2131427357;
        public static int autofill_item = 2131427358;
        public static int dialog_entry = 2131427375;
        public static int dialog_generator = 2131427376;
        public static int item_vault_entry = 2131427379;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Theme_N7sdVault = 2131755636;
        public static int Theme_N7sdVault_Dialog = 2131755637;
    }

    public static final class xml {
        private xml() {}
        public static int autofill_service = 2131886080;
    }
}
