package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * User-chosen model routing defaults.
 */
@Serializable
data class ModelPreferences(
    /** Prefer an on-device model. */
    val preferLocal: Boolean = true,
    /** Minimum capability names required. */
    val minCapabilities: List<String> = emptyList(),
)
