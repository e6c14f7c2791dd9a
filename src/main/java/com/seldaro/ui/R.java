package com.seldaro.ui;

public final class R {
    private R() { /* no-op */ }
}
