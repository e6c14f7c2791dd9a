package com.seldaro.printing;

public final class R {
    private R() { /* no-op */ }
}
