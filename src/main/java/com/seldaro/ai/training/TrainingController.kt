package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point for controlling training jobs, datasets, models and the runtime.
 */
interface TrainingController {
    /** The mode the controller operates in. */
    val mode: StateFlow<ControllerMode>

    // ---- Spec services ----
    suspend fun schemaJson(): String
    suspend fun exampleJson(name: String): String?
    /**
     * plan defaults to false; callers opt in by passing true.
     */
    suspend fun validate(specJson: String, plan: Boolean = false): ValidationReport

    // ---- Capabilities ----
    suspend fun capabilities(refresh: Boolean = false): CapabilityReport

    // ---- Lifecycle ----
    suspend fun start(
        specJson: String,
        idempotencyKey: String? = null,
        submittedBy: String = "ui",
    ): StartResult

    // ---- Dataset service ----
    suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo

    suspend fun addDatasetFromPath(hostPath: String, formatHint: String? = null): DatasetInfo
    suspend fun datasets(): List<DatasetInfo>

    /** Dataset inspection and composition. */
    suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport
    suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo

    /** Setup-time runtime acquisition. */
    suspend fun setupRuntime(profile: String? = null, buildLlamaCpp: Boolean = false): StartResult

    /** Import and conversion jobs. */
    suspend fun importModel(request: ModelImportRequest): StartResult
    suspend fun convertModel(request: ConvertModelRequest): StartResult

    /** Candidate-vs-baseline comparison. */
    suspend fun compare(request: CompareRequest): StartResult

    /** Feedback store. */
    suspend fun recordFeedback(sample: ModelTestSample): Long
    suspend fun feedback(modelId: String): List<ModelTestSample>

    /** Removes a model and its artifacts. */
    suspend fun removeModel(modelId: String): RemoveOutcome

    // ---- Jobs APIs ----
    suspend fun list(filter: JobFilter = JobFilter()): List<TrainingJobSummary>
    /**
     * The result is nullable, so every caller must handle a null detail.
     */
    suspend fun get(jobId: String): TrainingJobDetail?

    /** Event stream of a job, starting after the given sequence cursor. */
    fun events(jobId: String, afterSeq: Long = 0L): Flow<TrainerEvent>

    /** One-shot cursor page of events. */
    suspend fun eventsPage(jobId: String, afterSeq: Long, waitMillis: Long, max: Int): EventsPage
    /**
     * afterStep defaults to -1, one below step 0, so the default cursor sits before every
     * non-negative step; maxPoints defaults to 500.
     */
    suspend fun metrics(jobId: String, afterStep: Long = -1L, maxPoints: Int = 500): MetricSeries
    suspend fun logs(jobId: String, tail: Int = 200): String
    /**
     * With no mode given the stop uses StopMode.CHECKPOINT, and requestedBy defaults to "ui", so
     * non-UI callers should pass their own name.
     */
    suspend fun cancel(
        jobId: String,
        mode: StopMode = StopMode.CHECKPOINT,
        requestedBy: String = "ui",
    ): JobState

    suspend fun retryRegistration(jobId: String): JobState
    suspend fun retryExport(jobId: String): StartResult
    /**
     * overrides may be null; like start, resume and retryExport hand back a StartResult, while
     * retryRegistration returns only a JobState.
     */
    suspend fun resume(jobId: String, overrides: ResumeOverrides? = null): StartResult
    suspend fun delete(jobId: String): Boolean

    /** Reactive job list. */
    val jobs: StateFlow<List<TrainingJobSummary>>

    /** Live view of one job. */
    fun observe(jobId: String): Flow<JobSnapshot>

    suspend fun shutdown(drainMillis: Long)
}
