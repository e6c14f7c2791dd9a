package com.seldaro.storage;

public final class R {
    private R() { /* no-op */ }
}
