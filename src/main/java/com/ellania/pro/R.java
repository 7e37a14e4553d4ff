package com.ellania.pro;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_white = 0x7f050021;
        public static int black = 0x7f050022;
        public static int blue = 0x7f050023;
        public static int darkgrey = 0x7f050050;
        public static int grey = 0x7f050059;
        public static int lightgrey = 0x7f05005c;
        public static int lightransparent = 0x7f05005d;
        public static int navpage = 0x7f05006a;
        public static int semitransparent = 0x7f05007c;
        public static int toasterro = 0x7f050083;
        public static int transparent = 0x7f050086;
        public static int white = 0x7f0500a0;

        private color() {}
    }

    public static final class drawable {
        public static int backarrow = 0x7f07004f;
        public static int bg_empty_camera = 0x7f070050;
        public static int bt_rotate_left_click = 0x7f070051;
        public static int bt_rotate_left_nomarl = 0x7f070052;
        public static int bt_rotate_right_click = 0x7f070053;
        public static int bt_rotate_right_nomarl = 0x7f070054;
        public static int bt_zoom_in_dark = 0x7f070055;
        public static int bt_zoom_in_light = 0x7f070056;
        public static int bt_zoom_out_dark = 0x7f070057;
        public static int bt_zoom_out_light = 0x7f070058;
        public static int ic_launcher = 0x7f07008d;
        public static int icon = 0x7f07008f;
        public static int selector_rotate_left = 0x7f07009c;
        public static int selector_rotate_right = 0x7f07009d;
        public static int selector_zoom_in = 0x7f07009e;
        public static int selector_zoom_out = 0x7f07009f;
        public static int title_back_blue = 0x7f0700a0;

        private drawable() {}
    }

    public static final class id {
        public static int com_facebook_fragment_container = 0x7f080064;
        public static int com_facebook_login_activity_progress_bar = 0x7f080065;
        public static int downads = 0x7f080079;
        public static int downindex = 0x7f08007a;
        public static int downprobar = 0x7f08007b;
        public static int downprogresslayout = 0x7f08007c;
        public static int iv_notification_down = 0x7f080099;
        public static int page_upload_avatar_big_image = 0x7f0800b5;
        public static int page_upload_avatar_imageclipview = 0x7f0800b6;
        public static int page_upload_avatar_preimage = 0x7f0800b7;
        public static int page_upload_avatar_rotate_left = 0x7f0800b8;
        public static int page_upload_avatar_rotate_right = 0x7f0800b9;
        public static int page_upload_avatar_titlebar = 0x7f0800ba;
        public static int page_upload_avatar_zoom_in = 0x7f0800bb;
        public static int page_upload_avatar_zoom_out = 0x7f0800bc;
        public static int widget_custom_titlebar_back = 0x7f08011d;
        public static int widget_custom_titlebar_main = 0x7f08011e;
        public static int widget_custom_titlebar_more = 0x7f08011f;
        public static int widget_custom_titlebar_tv_title = 0x7f080120;

        private id() {}
    }

    public static final class layout {
        public static int com_facebook_activity_layout = 0x7f0b001e;
        public static int com_facebook_login_fragment = 0x7f0b0020;
        public static int koohoo_item_notification = 0x7f0b0024;
        public static int page_upload_avatar = 0x7f0b0034;
        public static int widget_custom_titlebar = 0x7f0b0042;

        private layout() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0d0000;
        public static int app_icon_round = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f002f;
        public static int camera = 0x7f0f0030;
        public static int cancel_photo = 0x7f0f0031;
        public static int com_facebook_image_download_unknown_error = 0x7f0f0036;
        public static int com_facebook_internet_permission_error_message = 0x7f0f0037;
        public static int com_facebook_internet_permission_error_title = 0x7f0f0038;
        public static int com_facebook_like_button_liked = 0x7f0f0039;
        public static int com_facebook_like_button_not_liked = 0x7f0f003a;
        public static int com_facebook_loading = 0x7f0f003b;
        public static int com_facebook_loginview_cancel_action = 0x7f0f003c;
        public static int com_facebook_loginview_log_in_button = 0x7f0f003d;
        public static int com_facebook_loginview_log_in_button_long = 0x7f0f003f;
        public static int com_facebook_loginview_log_out_action = 0x7f0f0040;
        public static int com_facebook_loginview_log_out_button = 0x7f0f0041;
        public static int com_facebook_loginview_logged_in_as = 0x7f0f0042;
        public static int com_facebook_loginview_logged_in_using_facebook = 0x7f0f0043;
        public static int com_facebook_send_button_text = 0x7f0f0044;
        public static int com_facebook_share_button_text = 0x7f0f0045;
        public static int com_facebook_tooltip_default = 0x7f0f004b;
        public static int common_back = 0x7f0f004c;
        public static int common_complete = 0x7f0f004d;
        public static int finish = 0x7f0f0068;
        public static int finish_download = 0x7f0f0069;
        public static int game_view_content_description = 0x7f0f006a;
        public static int messenger_send_button_text = 0x7f0f0070;
        public static int phoneGallery = 0x7f0f0071;
        public static int photo_cut = 0x7f0f0072;
        public static int pic_get_img_failed = 0x7f0f0073;
        public static int server_client_id = 0x7f0f0077;
        public static int start_download = 0x7f0f0078;
        public static int store_pic_error = 0x7f0f007a;
        public static int store_pic_progress = 0x7f0f007b;
        public static int store_pic_success_with = 0x7f0f007c;
        public static int take_photo_err_nosd = 0x7f0f007d;
        public static int take_photo_get_picture_failure_format = 0x7f0f007e;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f100005;
        public static int AppTheme = 0x7f100006;
        public static int BaseUnityTheme = 0x7f1000a4;
        public static int Theme_UCrop_Fullscreen = 0x7f100117;
        public static int UnityThemeSelector = 0x7f100121;
        public static int UnityThemeSelector_Translucent = 0x7f100122;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120005;
        public static int share_file_paths = 0x7f120006;

        private xml() {}
    }
}
