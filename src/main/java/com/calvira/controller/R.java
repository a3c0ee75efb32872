package com.calvira.controller;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int bg_droid4x=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int buttonConnect=0x7f070003;
        public static final int dynamic_bg=0x7f070005;
        public static final int dynamic_screen=0x7f070004;
        public static final int editTextIP=0x7f070002;
        public static final int static_bg=0x7f070007;
        public static final int static_screen=0x7f070006;
        public static final int textView1=0x7f070001;
        public static final int top_layout=0x7f070000;
    }
    public static final class layout {
        public static final int activity_fullscreen=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int dynamic_screen=0x7f030002;
        public static final int static_screen=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_connect=0x7f050002;
        public static final int button_disconnect=0x7f050003;
        public static final int msg_connect_failed=0x7f050005;
        public static final int msg_disconnect=0x7f050006;
        public static final int msg_hint=0x7f050007;
        public static final int msg_noip=0x7f050004;
        public static final int text_ip=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
