/*
 * Holds fixed integer resource identifiers grouped into nested classes by kind: attributes,
 * drawables, view ids, layouts, strings and styles. Styleable pairs int arrays of attribute values
 * with index constants, so each index constant names a position in its array. Constants with the
 * same name appear in different nested classes with different values, so a reference must always
 * be qualified by its class.
 */
package com.sina.res;

/**
 * 资源ID常量
 */
public final class R2 {

    /**
     * Attribute values run without gaps from 0x7f010000 to 0x7f010018; the Styleable arrays below
     * list subsets of them.
     */
    public static final class Attr {
        /**
         * 滑动返回效果的样式
         */
        public static final int SwipeBackLayoutStyle = 0x7f010000;
        /**
         * 滑动返回控件边缘宽度
         */
        public static final int edge_size = 0x7f010001;
        /**
         * edge_flag is the second entry of Styleable.SwipeBackLayout and is reached with the index
         * SwipeBackLayout_edge_flag, which is 1.
         */
        public static final int edge_flag = 0x7f010002;
        /**
         * 滑动返回控件左阴影
         */
        public static final int shadow_left = 0x7f010003;
        /**
         * 滑动返回控件右阴影
         */
        public static final int shadow_right = 0x7f010004;
        /**
         * 滑动返回控件下阴影
         */
        public static final int shadow_bottom = 0x7f010005;
        /**
         * The ptr attributes from 0x7f010006 through 0x7f010018 are, in this same order, the 19
         * entries of Styleable.PullToRefresh.
         */
        public static final int ptrRefreshableViewBackground = 0x7f010006;
        public static final int ptrHeaderBackground = 0x7f010007;
        public static final int ptrHeaderTextColor = 0x7f010008;
        public static final int ptrHeaderSubTextColor = 0x7f010009;
        public static final int ptrMode = 0x7f01000a;
        public static final int ptrShowIndicator = 0x7f01000b;
        public static final int ptrDrawable = 0x7f01000c;
        public static final int ptrDrawableStart = 0x7f01000d;
        public static final int ptrDrawableEnd = 0x7f01000e;
        public static final int ptrOverScroll = 0x7f01000f;
        public static final int ptrHeaderTextAppearance = 0x7f010010;
        public static final int ptrSubHeaderTextAppearance = 0x7f010011;
        public static final int ptrAnimationStyle = 0x7f010012;
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f010013;
        public static final int ptrListViewExtrasEnabled = 0x7f010014;
        public static final int ptrRotateDrawableWhilePulling = 0x7f010015;
        public static final int ptrAdapterViewBackground = 0x7f010016;
        public static final int ptrDrawableTop = 0x7f010017;
        public static final int ptrDrawableBottom = 0x7f010018;
    }

    /**
     * Drawable values are not declared in numeric order, so code must refer to them by name rather
     * than by position or by arithmetic on a neighbour's value.
     */
    public static final class Drawable2 {
        /**
         * These shadow constants share their names with Attr.shadow_left and its siblings but hold
         * different values: Drawable2.shadow_left is 0x7f02011d while Attr.shadow_left is
         * 0x7f010003.
         */
        public static final int shadow_left = 0x7f02011d;
        public static final int shadow_right = 0x7f02011e;
        /**
         * shadow_bottom has the lowest of the three shadow values, 0x7f02011c, although it is
         * declared last.
         */
        public static final int shadow_bottom = 0x7f02011c;
        /**
         * The 30 segment constants fill every value from 0x7f0200d4 to 0x7f0200f1 exactly once;
         * press and checked variants sit next to their base value, for example
         * segment_radio_black_left at 0x7f0200d8 and its press at 0x7f0200d9.
         */
        public static final int segment_button = 0x7f0200d6;
        public static final int segment_button_night = 0x7f0200d7;
        public static final int segment_radio_left = 0x7f0200e1;
        public static final int segment_radio_left_night = 0x7f0200e2;
        public static final int segment_radio_middle = 0x7f0200e3;
        public static final int segment_radio_middle_night = 0x7f0200e4;
        public static final int segment_radio_right = 0x7f0200eb;
        public static final int segment_radio_right_night = 0x7f0200ec;
        public static final int segment_black = 0x7f0200d4;
        public static final int segment_brown_press = 0x7f0200d5;
        public static final int segment_radio_black_left = 0x7f0200d8;
        public static final int segment_radio_black_middle = 0x7f0200da;
        public static final int segment_radio_black_right = 0x7f0200dc;
        public static final int segment_radio_black_left_press = 0x7f0200d9;
        public static final int segment_radio_black_middle_press = 0x7f0200db;
        public static final int segment_radio_black_right_press = 0x7f0200dd;
        public static final int segment_radio_red_left_checked = 0x7f0200e5;
        public static final int segment_radio_red_left_press = 0x7f0200e6;
        public static final int segment_radio_red_middle_checked = 0x7f0200e7;
        public static final int segment_radio_red_middle_press = 0x7f0200e8;
        public static final int segment_radio_red_right_checked = 0x7f0200e9;
        public static final int segment_radio_red_right_press = 0x7f0200ea;
        public static final int segment_radio_white_left = 0x7f0200ed;
        public static final int segment_radio_white_middle = 0x7f0200ee;
        public static final int segment_radio_white_right = 0x7f0200ef;
        public static final int segment_radio_brown_left = 0x7f0200de;
        public static final int segment_radio_brown_middle = 0x7f0200df;
        public static final int segment_radio_brown_right = 0x7f0200e0;
        public static final int segment_red = 0x7f0200f0;
        public static final int segment_red_press = 0x7f0200f1;
        /**
         * vdcore_toastbackground and the two ptr drawables lie outside the segment range, at
         * 0x7f020135, 0x7f020029 and 0x7f02002a.
         */
        public static final int vdcore_toastbackground = 0x7f020135;
        public static final int default_ptr_flip = 0x7f020029;
        public static final int default_ptr_rotate = 0x7f02002a;
    }

    /**
     * Every Id constant has a distinct value, in a run from 0x7f080000 to 0x7f08000f and a later
     * group starting at 0x7f0801b9.
     */
    public static final class Id {
        public static final int left = 0x7f080000;
        public static final int right = 0x7f080001;
        public static final int bottom = 0x7f080002;
        public static final int all = 0x7f080003;
        public static final int disabled = 0x7f080004;
        public static final int pullFromStart = 0x7f080005;
        public static final int pullFromEnd = 0x7f080006;
        public static final int both = 0x7f080007;
        public static final int manualOnly = 0x7f080008;
        public static final int pullDownFromTop = 0x7f080009;
        public static final int pullUpFromBottom = 0x7f08000a;
        public static final int rotate = 0x7f08000b;
        public static final int flip = 0x7f08000c;
        public static final int gridview = 0x7f08000d;
        /**
         * scrollview is 0x7f08000f and webview 0x7f08000e, the reverse of their declaration order.
         */
        public static final int scrollview = 0x7f08000f;
        public static final int webview = 0x7f08000e;

        public static final int fl_inner = 0x7f0801b9;
        public static final int pull_to_refresh_image = 0x7f0801ba;
        public static final int pull_to_refresh_progress = 0x7f0801bb;
        public static final int pull_to_refresh_text = 0x7f0801bc;
        public static final int pull_to_refresh_sub_text = 0x7f0801bd;
        public static final int swipe = 0x7f0801be;
        public static final int frame = 0x7f0801de;
        public static final int rqh__scroll_view = 0x7f0801df;
        public static final int rqh__container = 0x7f0801e0;
        public static final int rqh__content_top_margin = 0x7f0801e1;
    }

    /**
     * Layout values are not in declaration order: the two pull_to_refresh headers, 0x7f030052 and
     * 0x7f030053, are lower than swipeback_layout at 0x7f030054.
     */
    public static final class Layout {
        public static final int swipeback_layout = 0x7f030054;
        public static final int viewsupport_listview_container = 0x7f03005e;
        public static final int viewsupport_scrollview_container = 0x7f03005f;
        public static final int pull_to_refresh_header_horizontal = 0x7f030052;
        public static final int pull_to_refresh_header_vertical = 0x7f030053;
    }

    /**
     * String values are consecutive from 0x7f050000; the from-bottom labels repeat the pull,
     * release and refreshing order of the three labels before them.
     */
    public static final class StringRes {
        public static final int app_name = 0x7f050000;
        public static final int pull_to_refresh_pull_label = 0x7f050001;
        public static final int pull_to_refresh_release_label = 0x7f050002;
        public static final int pull_to_refresh_refreshing_label = 0x7f050003;
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f050004;
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f050005;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f050006;
    }

    /**
     * Style values are consecutive; the SwipeBackLayout style here, 0x7f060002, is a plain int and
     * separate from the Styleable.SwipeBackLayout array of the same name.
     */
    public static final class Style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
        public static final int SwipeBackLayout = 0x7f060002;
    }

    public static final class Styleable {
        /**
         * Each index is a position in the SwipeBackLayout array below; for example
         * SwipeBackLayout_shadow_right is 3, which selects 0x7f010004, the value of
         * Attr.shadow_right.
         */
        public static final int SwipeBackLayout_edge_size = 0x00000000;
        public static final int SwipeBackLayout_edge_flag = 0x00000001;
        public static final int SwipeBackLayout_shadow_left = 0x00000002;
        public static final int SwipeBackLayout_shadow_right = 0x00000003;
        public static final int SwipeBackLayout_shadow_bottom = 0x00000004;
        /**
         * The array holds Attr.edge_size through Attr.shadow_bottom in order;
         * Attr.SwipeBackLayoutStyle, 0x7f010000, is not part of it.
         */
        public static final int[] SwipeBackLayout = {
                0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
                0x7f010005
        };

        /**
         * CompoundButton has a single entry, so its only index constant is 0.
         */
        public static final int CompoundButton_android_button = 0x00000000;
        public static final int[] CompoundButton = {
                0x01010107
        };

        /**
         * Written as decimals rather than hex, these 19 indices run from 0 to 18 and match the
         * PullToRefresh array positions; for example PullToRefresh_ptrMode is 4, which selects
         * 0x7f01000a, the value of Attr.ptrMode.
         */
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        /**
         * Entry i equals the ptr Attr constant whose index constant is i, so reordering this array
         * without renumbering the indices above would pair names with the wrong attributes.
         */
        public static final int[] PullToRefresh = {
                0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
                0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
                0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
                0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
                0x7f010016, 0x7f010017, 0x7f010018
        };
    }
}
