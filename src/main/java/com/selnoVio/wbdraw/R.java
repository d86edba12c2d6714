package com.selnoVio.wbdraw;

public final class R {
    private R() {}

    public static final class layout {
        public static final int wb_web_draw_layout = 0x7f0b00ff;
        private layout() {}
    }

    public static final class id {
        public static final int img_back = 0x7f0800c2;
        public static final int img_close = 0x7f0800c5;
        public static final int ll_headline = 0x7f0801a2;
        public static final int tv_tittle = 0x7f08034d;
        public static final int webViewContainer = 0x7f08037d;
        private id() {}
    }

    public static final class drawable {
        public static final int wbweb_draw_back = 0x7f07025e;
        public static final int wbweb_draw_close = 0x7f07025f;
        private drawable() {}
    }

}
