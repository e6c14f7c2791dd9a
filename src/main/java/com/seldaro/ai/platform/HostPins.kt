package com.seldaro.ai.platform

/** The SPKI SHA-256 pins (Base64, optionally `sha256/`-prefixed) accepted for [host]. */
data class HostPins(
    val host: String,
    val sha256Pins: List<String>,
)
