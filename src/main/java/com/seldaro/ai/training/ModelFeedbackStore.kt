/*
 * Suspending operations to add samples, list them per model, and flag sample ids as exported to a
 * dataset.
 */
package com.seldaro.ai.training

/** Persistence for model test samples. */
interface ModelFeedbackStore {
    suspend fun record(sample: ModelTestSample): Long
    suspend fun samples(modelId: String): List<ModelTestSample>
    suspend fun markExported(ids: List<Long>, datasetId: String)
}
