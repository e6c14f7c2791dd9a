package com.seldaro.ui;

public final class R {
    private R() { /* no-op */ }

    public static final class drawable {
        private drawable() { }
        public static final int ic_close = 0x7f0e0001;
    }

    public static final class string {
        private string() { }
        public static final int close = 0x7f0d0001;
    }
}
