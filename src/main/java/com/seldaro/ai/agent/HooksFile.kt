package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/** Hooks config (`{"hooks":[ ... ]}`). */
@Serializable
data class HooksFile(val hooks: List<HookConfig> = emptyList())
