package com.seldaro.ai.ai

/**
 * Result of probing one remote target. [code] is set when unreachable; its
 * absence means reachable.
 */
data class RemoteTargetStatus(
    val target: String,
    val endpoint: String,
    val modelIds: List<String>,
    val code: String? = null,
    val reason: String? = null,
    val hint: String? = null
) { val reachable: Boolean get() = code == null }
