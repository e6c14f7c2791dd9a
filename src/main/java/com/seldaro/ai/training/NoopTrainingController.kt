/*
 * Every request method and both event streams route to one private throwing helper, so nothing is
 * ever started, no state beyond two constant flows is kept, and calls may come in any order.
 * Callers can still collect the two flows without error, because they never change and never
 * throw. Only callers that invoke an operation or collect a stream see the failure.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Stub controller that rejects every operation with `training_unavailable` and the given reason.
 * [mode] reports [ControllerMode.UNAVAILABLE] and [jobs] stays empty; [shutdown] is a no-op.
 */
internal class NoopTrainingController(private val reason: String) : TrainingController {

    /**
     * The mutable source is wrapped read-only and kept nowhere else, so this value can never move
     * off UNAVAILABLE for the object's lifetime.
     */
    override val mode: StateFlow<ControllerMode> = MutableStateFlow(ControllerMode.UNAVAILABLE).asStateFlow()
    /**
     * Collectors receive a single empty list and then nothing more, because nothing holds the
     * mutable flow to update it.
     */
    override val jobs: StateFlow<List<TrainingJobSummary>> = MutableStateFlow<List<TrainingJobSummary>>(emptyList()).asStateFlow()

    /**
     * The Nothing return type lets each override below use this call as an expression body of any
     * declared return type. The exception carries the constructor's reason as its message, the
     * remedy looked up for the same code, a false flag and status 503.
     */
    private fun unavailable(): Nothing = throw TrainingException(
        "training_unavailable",
        reason,
        FailureCodes.remedy("training_unavailable"),
        false,
        status = 503,
    )

    /**
     * The refresh argument is ignored; each argument of the methods below is likewise never read.
     */
    override suspend fun capabilities(refresh: Boolean): CapabilityReport = unavailable()
    override suspend fun schemaJson(): String = unavailable()
    override suspend fun exampleJson(name: String): String = unavailable()
    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport = unavailable()
    override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport = unavailable()
    override suspend fun start(specJson: String, idempotencyKey: String?, submittedBy: String): StartResult = unavailable()
    override suspend fun get(jobId: String): TrainingJobDetail = unavailable()
    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> = unavailable()
    /**
     * Wrapping the throw in a cold flow means events() itself returns normally and the exception
     * is raised only when a collector starts, so callers see it inside collect rather than at the
     * call.
     */
    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> = flow { unavailable() }
    override suspend fun eventsPage(jobId: String, afterSeq: Long, waitMillis: Long, max: Int): EventsPage = unavailable()
    /**
     * Same deferral as events: obtaining the flow succeeds, and collecting it throws.
     */
    override fun observe(jobId: String): Flow<JobSnapshot> = flow { unavailable() }
    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries = unavailable()
    override suspend fun logs(jobId: String, tail: Int): String = unavailable()
    override suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String): JobState = unavailable()
    override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult = unavailable()
    override suspend fun retryRegistration(jobId: String): JobState = unavailable()
    override suspend fun retryExport(jobId: String): StartResult = unavailable()
    override suspend fun delete(jobId: String): Boolean = unavailable()
    override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult = unavailable()
    override suspend fun importModel(request: ModelImportRequest): StartResult = unavailable()
    override suspend fun convertModel(request: ConvertModelRequest): StartResult = unavailable()
    override suspend fun removeModel(modelId: String): RemoveOutcome = unavailable()
    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo = unavailable()
    /**
     * The bytes flow is never collected, so whatever produces those chunks is never run.
     */
    override suspend fun putDataset(name: String, bytes: Flow<ByteArray>, declaredSha256: String?, declaredLength: Long): DatasetInfo = unavailable()
    override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo = unavailable()
    override suspend fun datasets(): List<DatasetInfo> = unavailable()
    override suspend fun compare(request: CompareRequest): StartResult = unavailable()
    override suspend fun recordFeedback(sample: ModelTestSample): Long = unavailable()
    override suspend fun feedback(modelId: String): List<ModelTestSample> = unavailable()

    /**
     * Ignores drainMillis and returns at once. Repeated calls have no effect, since there is
     * nothing to drain.
     */
    override suspend fun shutdown(drainMillis: Long) {}
}
