package me.gall.totalpay.android;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int test_btn=0x7f030000;
    }
    public static final class layout {
        public static final int test_main=0x7f020000;
    }
}
