package com.seldaro.mesh;

public final class R {
    private R() { /* no-op */ }
}
