package com.seldaro.core;

public final class R {
    private R() { /* no-op */ }
}
