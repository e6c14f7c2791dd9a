package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

/**
 * A prompt fragment for a specific domain (e.g. "shopping assistant").
 */
@Serializable
data class PackPromptSpec(
    val name: String,
    val description: String = "",

    /**
     * The prompt template itself.
     * Empty by default so a pack can be data-only (tools, no prompt).
     */
    val template: String = ""
)
