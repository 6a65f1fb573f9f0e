package ru.welrotec.aeonchart;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f010000;
        public static final int fade_out=0x7f010001;
        public static final int shake=0x7f010002;
        public static final int zoom_bottom_down_fade_out=0x7f010003;
        public static final int zoom_bottom_up_fade_in=0x7f010004;
        public static final int zoom_center_fade_in=0x7f010005;
        public static final int zoom_center_fade_out=0x7f010006;
        public static final int zoom_right_bottom_down_fade_out=0x7f010007;
        public static final int zoom_right_bottom_up_fade_in=0x7f010008;
        public static final int zoom_right_top_down_fade_in=0x7f010009;
        public static final int zoom_right_top_up_fade_out=0x7f01000a;
        public static final int zoom_top_down_fade_in=0x7f01000b;
        public static final int zoom_top_up_fade_out=0x7f01000c;
    }
    public static final class array {
        public static final int months_full=0x7f020000;
        public static final int months_short=0x7f020001;
        public static final int week_day_short=0x7f020002;
    }
    public static final class attr {
        public static final int ticker_animateMeasurementChange=0x7f030000;
        public static final int ticker_animationDuration=0x7f030001;
        public static final int ticker_defaultCharacterList=0x7f030002;
    }
    public static final class color {
        public static final int chartDividerDark=0x7f040000;
        public static final int chartDividerLight=0x7f040001;
        public static final int chartLabelDark=0x7f040002;
        public static final int chartLabelLight=0x7f040003;
        public static final int contentDark=0x7f040004;
        public static final int contentLight=0x7f040005;
        public static final int footerDark=0x7f040006;
        public static final int footerLight=0x7f040007;
        public static final int rangeFrameDark=0x7f040008;
        public static final int rangeFrameLight=0x7f040009;
        public static final int rangeScrimDark=0x7f04000a;
        public static final int rangeScrimLight=0x7f04000b;
        public static final int statusDark=0x7f04000c;
        public static final int statusLight=0x7f04000d;
        public static final int toolbarDark=0x7f04000e;
        public static final int toolbarLight=0x7f04000f;
        public static final int zoomOutDark=0x7f040010;
        public static final int zoomOutLight=0x7f040011;
    }
    public static final class dimen {
        public static final int action_bar_height=0x7f050000;
        public static final int list_item_height=0x7f050001;
    }
    public static final class drawable {
        public static final int bg_card_content_dark=0x7f060000;
        public static final int bg_card_content_light=0x7f060001;
        public static final int bg_card_highlight=0x7f060002;
        public static final int bg_toggle_highlight=0x7f060003;
        public static final int card_foreground=0x7f060004;
        public static final int card_shadow=0x7f060005;
        public static final int card_shadow_old=0x7f060006;
        public static final int ic_moon_grey=0x7f060007;
        public static final int ic_moon_white=0x7f060008;
    }
    public static final class id {
        public static final int alphabet=0x7f070000;
        public static final int bottom_flipper=0x7f070001;
        public static final int chart=0x7f070002;
        public static final int chart_title=0x7f070003;
        public static final int charts=0x7f070004;
        public static final int columns=0x7f070005;
        public static final int container_layout=0x7f070006;
        public static final int content=0x7f070007;
        public static final int date_flipper=0x7f070008;
        public static final int disclosure=0x7f070009;
        public static final int divider=0x7f07000a;
        public static final int icon=0x7f07000b;
        public static final int night_mode=0x7f07000c;
        public static final int number=0x7f07000d;
        public static final int peek_touch_area=0x7f07000e;
        public static final int peek_view=0x7f07000f;
        public static final int range=0x7f070010;
        public static final int range_chart=0x7f070011;
        public static final int title=0x7f070012;
        public static final int title_flipper=0x7f070013;
        public static final int toggle_cloud=0x7f070014;
        public static final int toolbar=0x7f070015;
        public static final int toolbar_title=0x7f070016;
        public static final int value=0x7f070017;
        public static final int zoom_out=0x7f070018;
    }
    public static final class layout {
        public static final int activity_main=0x7f080000;
        public static final int item_chart=0x7f080001;
        public static final int item_chart_single=0x7f080002;
        public static final int item_graph_selector=0x7f080003;
        public static final int item_spinner=0x7f080004;
        public static final int view_chart_header=0x7f080005;
        public static final int view_peek_data=0x7f080006;
        public static final int view_peek_data_item=0x7f080007;
        public static final int view_pie_chart_tooltip=0x7f080008;
        public static final int view_toggle_button=0x7f080009;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int followers=0x7f0a0001;
        public static final int zoom_out=0x7f0a0002;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b0000;
        public static final int BaseAppTheme=0x7f0b0001;
        public static final int NightModeButton=0x7f0b0002;
    }
    public static final class styleable {
        public static final int[] TickerView = {
            0x01010034, 0x01010095, 0x01010097, 0x01010098,
            0x010100af, 0x0101014f, 0x01010161, 0x01010162,
            0x01010163, 0x01010164, 0x7f030000, 0x7f030001,
            0x7f030002
        };
        public static final int TickerView_android_shadowColor = 6;
        public static final int TickerView_android_gravity = 4;
        public static final int TickerView_android_shadowDx = 7;
        public static final int TickerView_android_shadowDy = 8;
        public static final int TickerView_android_shadowRadius = 9;
        public static final int TickerView_android_text = 5;
        public static final int TickerView_android_textAppearance = 0;
        public static final int TickerView_android_textColor = 3;
        public static final int TickerView_android_textSize = 1;
        public static final int TickerView_android_textStyle = 2;
        public static final int TickerView_ticker_animateMeasurementChange = 10;
        public static final int TickerView_ticker_animationDuration = 11;
        public static final int TickerView_ticker_defaultCharacterList = 12;
    };
}
