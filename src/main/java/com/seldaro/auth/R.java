package com.seldaro.auth;

public final class R {
    private R() { /* no-op */ }
}
