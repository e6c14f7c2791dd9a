package com.seldaro.media;

public final class R {
    private R() { /* no-op */ }
}
