package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.trainingJson

class AppDataRepositoryImpl(
    private val database: SeldaroDatabase
) : AppDataRepository {

    /** The lineage row with [id], or null when there is none. */
    override suspend fun selectLineageById(id: String): LocalModelLineageRow? =
        q.selectLineageById(id).awaitAsOneOrNull()?.toLineageRow()

    /** The lineage rows whose parent is [parentModelId]. */
    override suspend fun selectLineageByParent(parentModelId: String): List<LocalModelLineageRow> =
        q.selectLineageByParent(parentModelId).awaitAsList()
            .map { it.toLineageRow() }

    /** The lineage rows recorded for [jobId]. */
    override suspend fun selectLineageByJob(jobId: String): List<LocalModelLineageRow> =
        q.selectLineageByJob(jobId).awaitAsList().map { it.toLineageRow() }

    // ── model_test_samples ────────────────
    /** Stores [sample] and returns the new row id. */
    override suspend fun insertTestSample(sample: ModelTestSample): Long =
        database.transactionWithResult(noEnclosing = false) {
            // The prompt list is stored as JSON text, and the verdict as its wire value, or null
            // when unset.
            q.insertTestSample(
                sample.modelId,
                sample.compareModelId,
                sample.jobId,
                sample.source,
                trainingJson.encodeToString(PromptListSerializer, sample.prompt),
                sample.output,
                sample.verdict?.wire,
                sample.correction,
                sample.exportedTo,
                sample.createdAt,
            )
            // Read inside the same transaction as the insert, so the id returned is the row this
            // call just wrote.
            lastInsertRowId(this)
        }

    /** The test samples stored for [modelId]. */
    override suspend fun selectTestSamples(modelId: String): List<ModelTestSample> =
        q.selectTestSamples(modelId).awaitAsList().map { it.toModelTestSample() }

    /** Flags [ids] as exported to [datasetId]. */
    override suspend fun markTestSamplesExported(ids: List<Long>, datasetId: String) {
        // An empty list returns without opening a transaction.
        if (ids.isEmpty()) return
        // One transaction, so either all ids are flagged or none are if an update fails. It may
        // join a transaction the caller already opened.
        database.transaction(noEnclosing = false) {
            ids.forEach { id ->
                q.markTestSampleExported(datasetId, id)
            }
        }
    }
}
