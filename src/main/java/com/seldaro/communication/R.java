package com.seldaro.communication;

public final class R {
    private R() { /* no-op */ }
}
