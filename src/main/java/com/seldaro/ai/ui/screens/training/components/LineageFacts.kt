package com.seldaro.ai.ui.screens.training.components

// Caller-known provenance facts passed to LineageChainModel.line.
data class LineageFacts(
    val evalLoss: Double? = null,
    val baselineEvalLoss: Double? = null,
    val feedbackCount: Int? = null,
)
