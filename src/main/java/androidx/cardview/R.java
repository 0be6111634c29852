package androidx.cardview;

/**
 * Wrapper class for the resources in the library module.
 */
public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public final static int cardBackgroundColor = 0x7f03009b;
        public final static int cardCornerRadius = 0x7f03009c;
        public final static int cardElevation = 0x7f03009d;
        public final static int cardMaxElevation = 0x7f03009f;
        public final static int cardPreventCornerOverlap = 0x7f0300a0;
        public final static int cardUseCompatPadding = 0x7f0300a1;
        public final static int cardViewStyle = 0x7f0300a2;
        public final static int contentPadding = 0x7f030151;
        public final static int contentPaddingBottom = 0x7f030152;
        public final static int contentPaddingLeft = 0x7f030154;
        public final static int contentPaddingRight = 0x7f030155;
        public final static int contentPaddingTop = 0x7f030157;
    }

    public static final class color {
        private color() {}
        public final static int cardview_dark_background = 0x7f050030;
        public final static int cardview_light_background = 0x7f050031;
        public final static int cardview_shadow_end_color = 0x7f050032;
        public final static int cardview_shadow_start_color = 0x7f050033;
    }

    public static final class dimen {
        private dimen() {}
        public final static int cardview_compat_inset_shadow = 0x7f060054;
        public final static int cardview_default_elevation = 0x7f060055;
        public final static int cardview_default_radius = 0x7f060056;
    }

    public static final class style {
        private style() {}
        public final static int Base_CardView = 0x7f120014;
        public final static int CardView = 0x7f120124;
        public final static int CardView_Dark = 0x7f120125;
        public final static int CardView_Light = 0x7f120126;
    }

    public static final class styleable {
        private styleable() {}
        public final static int[] CardView = { 0x0101013f, 0x01010140, 0x7f03009b, 0x7f03009c, 0x7f03009d, 0x7f03009f, 0x7f0300a0, 0x7f0300a1, 0x7f030151, 0x7f030152, 0x7f030154, 0x7f030155, 0x7f030157 };
        public final static int CardView_android_minHeight = 1;
        public final static int CardView_android_minWidth = 0;
        public final static int CardView_cardBackgroundColor = 2;
        public final static int CardView_cardCornerRadius = 3;
        public final static int CardView_cardElevation = 4;
        public final static int CardView_cardMaxElevation = 5;
        public final static int CardView_cardPreventCornerOverlap = 6;
        public final static int CardView_cardUseCompatPadding = 7;
        public final static int CardView_contentPadding = 8;
        public final static int CardView_contentPaddingBottom = 9;
        public final static int CardView_contentPaddingLeft = 10;
        public final static int CardView_contentPaddingRight = 11;
        public final static int CardView_contentPaddingTop = 12;
    }
}
