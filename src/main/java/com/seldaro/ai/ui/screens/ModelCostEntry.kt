package com.seldaro.ai.ui.screens

// ---------------------------------------------------------------------------
// Data model — per-model cost tracking
// ---------------------------------------------------------------------------

data class ModelCostEntry(
    val modelId        : String,
    val displayName    : String,
    val provider       : String,
    val inputTokens    : Long,
    val outputTokens   : Long,
    val estimatedCostUsd: Double,
)
