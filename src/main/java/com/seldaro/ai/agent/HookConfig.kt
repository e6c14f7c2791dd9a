package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/** A hook: `command` bound to an [event]. */
@Serializable
data class HookConfig(
    val id: String,
    val event: HookEvent,
    val command: String,
    /** Working directory for the command; optional. */
    val workingDir: String? = null,
)
