package com.seldaro.core.base;

public final class R {
    private R() { /* no-op */ }
}
