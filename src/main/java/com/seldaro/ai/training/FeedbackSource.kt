package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Provenance recorded with an uploaded feedback dataset: which model's feedback it
 * holds and in what shape it was exported.
 */
@Serializable
data class FeedbackSource(
    /** The model whose feedback this is. */
    val model: String,
    /** The training-row shape the upload was exported in. */
    val format: FeedbackExportFormat,
)
