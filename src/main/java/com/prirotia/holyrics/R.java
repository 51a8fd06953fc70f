package com.prirotia.holyrics;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int msg_ask_close_the_app=0x7f050001;
        public static final int msg_ask_is_win=0x7f050002;
        public static final int msg_do_not_show_again=0x7f050003;
        public static final int msg_empty_list=0x7f050004;
        public static final int msg_error_file_manager_not_found=0x7f050005;
        public static final int msg_error_reading_file=0x7f050006;
        public static final int msg_error_try_again=0x7f050007;
        public static final int msg_file_not_found=0x7f050008;
        public static final int msg_file_uploaded_successfully=0x7f050009;
        public static final int msg_help_send_file_or_folder_to_pc=0x7f05000a;
        public static final int msg_item_not_found=0x7f05000b;
        public static final int msg_manually_add=0x7f05000c;
        public static final int msg_password_to_display_media_by_mobile=0x7f05000d;
        public static final int msg_password_to_send_file_to_pc=0x7f05000e;
        public static final int msg_program_not_found=0x7f05000f;
        public static final int msg_restart_apply_changes=0x7f050010;
        public static final int msg_search_again=0x7f050011;
        public static final int msg_select_a_file=0x7f050012;
        public static final int msg_webservice_outdated_program=0x7f050013;
        public static final int searching_holyrics_on_net=0x7f050014;
        public static final int word_automatic=0x7f050015;
        public static final int word_cancel=0x7f050016;
        public static final int word_file=0x7f050017;
        public static final int word_folder=0x7f050018;
        public static final int word_help=0x7f050019;
        public static final int word_no=0x7f05001a;
        public static final int word_off=0x7f05001b;
        public static final int word_ok=0x7f05001c;
        public static final int word_on=0x7f05001d;
        public static final int word_password=0x7f05001e;
        public static final int word_select=0x7f05001f;
        public static final int word_sending=0x7f050020;
        public static final int word_server=0x7f050021;
        public static final int word_settings=0x7f050022;
        public static final int word_to_confirm=0x7f050023;
        public static final int word_waiting___=0x7f050024;
        public static final int word_yes=0x7f050025;
    }
    public static final class mipmap {
        public static final int ico=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int activity_settings=0x7f040001;
        public static final int activity_webview=0x7f040002;
        public static final int item_list_single=0x7f040003;
        public static final int msg_with_do_not_show_again=0x7f040004;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0009;
        public static final int buttonFile=0x7f0a0001;
        public static final int buttonFolder=0x7f0a0002;
        public static final int checkBox=0x7f0a0008;
        public static final int drawer_layout=0x7f0a0000;
        public static final int linearLayout=0x7f0a0004;
        public static final int textView=0x7f0a0007;
        public static final int textViewDarkTheme=0x7f0a0005;
        public static final int textViewServerIP=0x7f0a0003;
        public static final int webView=0x7f0a0006;
    }
    public static final class drawable {
        public static final int divider_padding_1=0x7f020000;
        public static final int divider_padding_2=0x7f020001;
        public static final int divider_padding_4=0x7f020002;
        public static final int divider_padding_8=0x7f020003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int appbar_padding_top=0x7f060002;
        public static final int design_navigation_icon_padding=0x7f060003;
        public static final int fab_margin=0x7f060004;
        public static final int nav_header_height=0x7f060005;
        public static final int nav_header_vertical_spacing=0x7f060006;
    }
    public static final class color {
        public static final int presentationForeground=0x7f070000;
    }
    public static final class attr {
        public static final int bg_circle_selected_color_item=0x7f010000;
        public static final int border_chat_message=0x7f010001;
        public static final int border_chat_message_myself=0x7f010002;
        public static final int border_round=0x7f010003;
        public static final int border_shadow=0x7f010004;
        public static final int cell_shape_1=0x7f010005;
        public static final int cell_shape_2=0x7f010006;
        public static final int chatBackgroundItem=0x7f010007;
        public static final int chatBackgroundItemMyself=0x7f010008;
        public static final int chatBorderItem=0x7f010009;
        public static final int chatBorderItemMyself=0x7f01000a;
        public static final int chatTextColor=0x7f01000b;
        public static final int checkedButtonBackgroundOff=0x7f01000c;
        public static final int checkedButtonBackgroundOn=0x7f01000d;
        public static final int checkedButtonForegroundOff=0x7f01000e;
        public static final int checkedButtonForegroundOn=0x7f01000f;
        public static final int colorBackground=0x7f010010;
        public static final int colorBackgroundBorder=0x7f010011;
        public static final int colorBackgroundDisplayed=0x7f010012;
        public static final int colorBackgroundDisplayedBorder=0x7f010013;
        public static final int colorBlueLight=0x7f010014;
        public static final int colorForegroundDisplayed=0x7f010015;
        public static final int colorHighlightText=0x7f010016;
        public static final int colorLightPrimary=0x7f010017;
        public static final int colorPrimaryText=0x7f010018;
        public static final int colorSecondaryText=0x7f010019;
        public static final int colorTextIcons=0x7f01001a;
        public static final int colorToogleGreen=0x7f01001b;
        public static final int colorToogleGreenDark=0x7f01001c;
        public static final int computer_theme_tint=0x7f01001d;
        public static final int drawerItem=0x7f01001e;
        public static final int line_border_primary_dark=0x7f01001f;
        public static final int line_border_show_on=0x7f010020;
        public static final int primaryToggleBackgroundDarkOff=0x7f010021;
        public static final int primaryToggleBackgroundOff=0x7f010022;
        public static final int readyMessageBackground=0x7f010023;
        public static final int sideNavBarCenterColor=0x7f010024;
        public static final int sideNavBarEndColor=0x7f010025;
        public static final int sideNavBarStartColor=0x7f010026;
        public static final int side_nav_bar=0x7f010027;
        public static final int tableRowColor=0x7f010028;
        public static final int tableRowColorAlternate=0x7f010029;
        public static final int toggle_button_bible_control=0x7f01002a;
        public static final int toggle_button_lyrics_control=0x7f01002b;
        public static final int toggle_button_text=0x7f01002c;
        public static final int transparent=0x7f01002d;
        public static final int window_background=0x7f01002e;
    }
}
