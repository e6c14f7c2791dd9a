package com.seldaro.ai.ui.screens.training.components

/** One model's answer within a [SampleRow]. */
data class SampleOutput(
    val variant: String,
    val text: String,
    /** The model this output comes from; null when it can't be rated. */
    val modelId: String?,
    val compareModelId: String? = null,
    /** Why this output can't be rated, if it can't. */
    val notRatableReason: String? = null,
)
