package com.seldaro.commerce;

public final class R {
    private R() { /* no-op */ }
}
