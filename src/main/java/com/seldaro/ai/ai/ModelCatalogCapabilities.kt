package com.seldaro.ai.ai

/** Capabilities of a model catalog entry. */
data class ModelCatalogCapabilities(
    val chat: Boolean,
    val code: Boolean,
    val toolUse: Boolean,
    val contextWindowTokens: Int,
)
