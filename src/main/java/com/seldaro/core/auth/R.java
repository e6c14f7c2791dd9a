package com.seldaro.core.auth;

public final class R {
    private R() { /* no-op */ }
}
