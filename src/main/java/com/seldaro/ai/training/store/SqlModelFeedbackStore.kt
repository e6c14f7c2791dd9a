/*
 * Stores model test samples through the repository, reads them back per model id, and tags
 * exported sample ids with a dataset id.
 */
package com.seldaro.ai.training.store

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.ModelTestSample

/**
 * [ModelFeedbackStore] over the repository's model-test SQL tables.
 */
internal class SqlModelFeedbackStore(private val repository: AppDataRepository) : ModelFeedbackStore {

    override suspend fun record(sample: ModelTestSample): Long {
        val id = repository.insertTestSample(sample)
        // A row id of zero or below counts as a failed insert and throws IllegalStateException.
        check(id > 0) { "model_test_samples insert for ${sample.modelId} returned no row id" }
        return id
    }

    override suspend fun samples(modelId: String): List<ModelTestSample> =
        repository.selectTestSamples(modelId)

    override suspend fun markExported(ids: List<Long>, datasetId: String) {
        // An empty id list skips the repository call.
        if (ids.isEmpty()) return
        repository.markTestSamplesExported(ids, datasetId)
    }
}
