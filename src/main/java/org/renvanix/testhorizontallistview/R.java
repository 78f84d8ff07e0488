package org.renvanix.testhorizontallistview;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f08000b;
        public static final int activity_vertical_margin=0x7f08002d;
        public static final int thumnail_default_height=0x7f080048;
        public static final int thumnail_default_width=0x7f080049;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02005d;
        public static final int image_background=0x7f02006c;
        public static final int nanhuaijin=0x7f020086;
        public static final int nanhuaijin_biguan=0x7f020087;
        public static final int nanhuaijin_faxiang=0x7f020088;
        public static final int nanhuaijin_miss=0x7f020089;
        public static final int nanhuaijin_school=0x7f02008a;
        public static final int nanhuaijin_zhuangyan=0x7f02008b;
        public static final int selector_imageview_background=0x7f020099;
        public static final int selector_item_background=0x7f02009a;
    }
    public static final class id {
        public static final int action_settings=0x7f0c01ae;
        public static final int horizon_listview=0x7f0c004d;
        public static final int image_preview=0x7f0c004e;
        public static final int img_list_item=0x7f0c00c6;
        public static final int text_list_item=0x7f0c00c7;
    }
    public static final class layout {
        public static final int activity_main=0x7f030018;
        public static final int horizontal_list_item=0x7f030035;
    }
    public static final class menu {
        public static final int main=0x7f0d0001;
    }
    public static final class string {
        public static final int action_settings=0x7f060012;
        public static final int app_name=0x7f060013;
        public static final int hello_world=0x7f06003b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a0066;
    }
}
