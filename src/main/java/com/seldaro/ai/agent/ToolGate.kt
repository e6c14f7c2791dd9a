package com.seldaro.ai.agent

/**
 * Outcome of gating a tool call. Sealed so the resolver must pick a mode.
 */
sealed class ToolGate {
    /** Execute immediately. */
    data object Allow : ToolGate()

    /** Block with the given reason. */
    data class Deny(val reason: String) : ToolGate()

    /** Ask the human once and remember the answer for [scope]. */
    data class PromptOnceRemember(val prompt: Prompt, val scope: GrantScope) : ToolGate()

    /** Ask the human every time. */
    data class PromptAlways(val prompt: Prompt) : ToolGate()

    /**
     * The approval card. [toolDisplayName] / [providerDisplayName] / [effectSummary] are
     * display text. [destination] is the host for network egress, if any.
     */
    data class Prompt(
        val toolName: String,
        val toolDisplayName: String,
        val providerDisplayName: String,
        val capabilities: Set<Capability>,
        val effectSummary: String,
        val destination: String? = null,
    )
}
