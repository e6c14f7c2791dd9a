package com.seldaro.ai.integrations

/** A detected AI client plus whether `seldaro-ai` is already registered in its config. */
data class AIClientStatus(
    val client: AIClient,
    val installed: Boolean,
    val configPath: String?,
    val seldaroRegistered: Boolean,
    /** The client's own version string, if known. */
    val version: String?,
)
