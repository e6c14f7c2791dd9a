package com.seldaro.core.business;

public final class R {
    private R() { /* no-op */ }
}
