package com.seldaro.core.feature.platform.registry

/** Shared ("shared") vs customer-owned ("byo") credentials mode. */
public object OAuthMode {
    /**
     * const values are inlined into callers, so changes require recompiling them.
     */
    public const val SHARED: String = "shared"
    public const val BYO: String = "byo"
}
