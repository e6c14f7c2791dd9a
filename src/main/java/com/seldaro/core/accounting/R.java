package com.seldaro.core.accounting;

public final class R {
    private R() { /* no-op */ }
}
