package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Per-agent verification settings: whether self-verification runs and
 * whether the check must exit cleanly.
 */
@Serializable
data class VerificationRecipe(
    val selfVerify: Boolean = true,
    val requireCleanExit: Boolean = false,
)
