package com.seldaro.business;

public final class R {
    private R() { /* no-op */ }
}
