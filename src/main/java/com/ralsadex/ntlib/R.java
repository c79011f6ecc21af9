package com.ralsadex.ntlib;

public final class R {
    public static final class array {
        public static final int menu_open_file=0x7f060000;
    }
    public static final class drawable {
        public static final int database_icon=0x7f02001a;
        public static final int folder_icon=0x7f02001e;
        public static final int ic_launcher=0x7f020031;
    }
    public static final class id {
        public static final int LvList=0x7f09004b;
        public static final int date_file_name=0x7f09004e;
        public static final int dialogButtonOK=0x7f09004f;
        public static final int file_name=0x7f09004d;
        public static final int imageView1=0x7f090005;
        public static final int short_file_name=0x7f09004c;
        public static final int textView1=0x7f090006;
    }
    public static final class layout {
        public static final int custom_row_view_open_file=0x7f030004;
        public static final int open_file=0x7f03000f;
        public static final int open_file_info=0x7f030010;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;

        public static final int AppTheme=0x7f070001;
    }
}
