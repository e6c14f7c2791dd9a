package com.seldaro.ai.web

// No proxy on Android: callers use the direct URLs.
public fun webProxyBase(): String? {
    // Returning null makes both helpers return the direct URL unchanged.
    return null
}
