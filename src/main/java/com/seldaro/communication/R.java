package com.seldaro.communication;

public final class R {
    private R() { /* no-op */ }

    public static final class drawable {
        private drawable() { }
        public static final int reopen = 0x7f0e0002;
        public static final int review = 0x7f0e0003;
    }

    public static final class string {
        private string() { }
        public static final int content_description_reopened_added = 0x7f0d0002;
        public static final int content_description_awaiting_review = 0x7f0d0003;
    }
}
