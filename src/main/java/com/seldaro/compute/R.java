package com.seldaro.compute;

public final class R {
    private R() { /* no-op */ }
}
