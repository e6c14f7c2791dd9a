package com.seldaro.ai.agent

/** A grant key made of the surface fingerprint, the tool name and the scope key. */
data class GrantKey(
    val surfaceFingerprint: String,
    val toolName: String,
    val scopeKey: String,
)
