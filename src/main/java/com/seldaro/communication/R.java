package com.seldaro.communication;

public final class R {
    private R() { /* no-op */ }

    public static final class drawable {
        private drawable() { }
        public static final int reopen = 0x7f110001;
        public static final int review = 0x7f110002;
    }

    public static final class string {
        private string() { }
        public static final int content_description_reopened_added = 0x7f120001;
        public static final int content_description_awaiting_review = 0x7f120002;
    }
}
