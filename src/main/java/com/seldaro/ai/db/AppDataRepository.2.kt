package com.seldaro.ai.db

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.ResumeFidelity
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.Verdict
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

private const val SQL_IN_LIST_CHUNK = 500
private const val TRAINING_TAG = "AppDataRepository"

// Row decoders degrade instead of throwing: toTrainingJobRecord skips a row it cannot read
// (every caller handles the null result); the others substitute a neutral value and log it.
private val StringListSerializer = ListSerializer(String.serializer())

internal val PromptListSerializer = ListSerializer(PromptMessage.serializer())

/**
 * The arguments are positional, so their order must match the ConversationMessageRecord
 * constructor exactly.
 */
internal fun Conversation_messages.toMessageRecord(): ConversationMessageRecord = ConversationMessageRecord(
    id,
    conversationId,
    seq,
    turnId,
    role,
    content,
    toolName,
    toolCallsJson,
    createdAt,
)

private fun encodeStringList(values: List<String>): String =
    trainingJson.encodeToString(StringListSerializer, values)

/**
 * Decodes a JSON string list column. A null column is absent; a present but unparseable one is
 * logged and also read as absent. Callers choose the fallback.
 */
private fun decodeStringList(json: String?, column: String, rowId: String): List<String>? {
    // A null column returns null without logging. Only a present but unparseable value is logged.
    if (json == null) return null
    return try {
        trainingJson.decodeFromString(StringListSerializer, json)
    } catch (e: IllegalArgumentException) {
        Logger.w(TRAINING_TAG, "Unreadable $column on row $rowId; reading it as absent", e)
        null
    }
}

private fun TrainingJobRecord.toRow(): Training_jobs = Training_jobs(
    id = id,
    kind = kind.wire,
    state = state.wire,
    phase = phase,
    name = name,
    specJson = specJson,
    specHash = specHash,
    specVersion = specVersion?.toLong(),
    resolvedHash = resolvedHash,
    host = host,
    backend = backend,
    runtimeProfile = runtimeProfile,
    runDir = runDir,
    attempt = attempt.toLong(),
    stepsDone = stepsDone,
    stepsTotal = stepsTotal,
    lastLoss = lastLoss,
    lastEvalLoss = lastEvalLoss,
    baselineEvalLoss = baselineEvalLoss,
    etaSeconds = etaSeconds,
    lastSeq = lastSeq,
    checkpointPath = checkpointPath,
    resumeFidelity = resumeFidelity?.wire,
    stopReason = stopReason?.wire,
    parkedReason = parkedReason?.wire,
    failureCode = failureCode,
    failureMessage = failureMessage,
    failureHint = failureHint,
    failureRetryable = failureRetryable?.toSqlFlag(),
    outputModelIds = encodeStringList(outputModelIds),
    parentJobId = parentJobId,
    parentModelId = parentModelId,
    submittedBy = submittedBy,
    idempotencyKey = idempotencyKey,
    priority = priority.toLong(),
    createdAt = createdAt,
    startedAt = startedAt,
    updatedAt = updatedAt,
    finishedAt = finishedAt,
    purgedAt = purgedAt,
)

/**
 * Returns null instead of throwing when the row holds wire values this build cannot map, so
 * callers must handle a missing record.
 */
internal fun Training_jobs.toTrainingJobRecord(): TrainingJobRecord? {
    val kind = JobKind.fromWire(this.kind)
    val state = JobState.fromWire(this.state)
    val stopReason = StopReason.fromWire(this.stopReason)
    val parkedReason = ParkedReason.fromWire(this.parkedReason)
    // Unknown kind or state skips the row. A null stopReason or parkedReason column is fine, but a
    // present value that fromWire cannot map also skips it, so a reason is never silently dropped.
    if (kind == null || state == null ||
        (this.stopReason != null && stopReason == null) ||
        (this.parkedReason != null && parkedReason == null)
    ) {
        Logger.w(
            TRAINING_TAG,
            "Skipping training job $id: kind '${this.kind}' / state '${this.state}' / " +
                "stopReason '${this.stopReason}' / parkedReason '${this.parkedReason}' is unknown " +
                "to this version",
        )
        return null
    }
    return TrainingJobRecord(
        id = id,
        kind = kind,
        state = state,
        phase = phase,
        name = name,
        specJson = specJson,
        specHash = specHash,
        specVersion = specVersion?.toInt(),
        resolvedHash = resolvedHash,
        host = host,
        backend = backend,
        runtimeProfile = runtimeProfile,
        runDir = runDir,
        attempt = attempt.toInt(),
        stepsDone = stepsDone,
        stepsTotal = stepsTotal,
        lastLoss = lastLoss,
        lastEvalLoss = lastEvalLoss,
        baselineEvalLoss = baselineEvalLoss,
        etaSeconds = etaSeconds,
        lastSeq = lastSeq,
        checkpointPath = checkpointPath,
        resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
        stopReason = stopReason,
        parkedReason = parkedReason,
        failureCode = failureCode,
        failureMessage = failureMessage,
        failureHint = failureHint,
        failureRetryable = failureRetryable?.let { it != 0L },
        outputModelIds = decodeStringList(outputModelIds, "outputModelIds", id).orEmpty(),
        parentJobId = parentJobId,
        parentModelId = parentModelId,
        submittedBy = submittedBy,
        idempotencyKey = idempotencyKey,
        priority = priority.toInt(),
        createdAt = createdAt,
        startedAt = startedAt,
        updatedAt = updatedAt,
        finishedAt = finishedAt,
        purgedAt = purgedAt,
    )
}

private fun TrainingAttemptRecord.toRow(): Training_attempts = Training_attempts(
    jobId = jobId,
    attempt = attempt.toLong(),
    rootPid = rootPid,
    rootStartedAt = rootStartedAt,
    workerPid = workerPid,
    resumedFrom = resumedFrom,
    resumeFidelity = resumeFidelity?.wire,
    ingestOffset = ingestOffset,
    exitCode = exitCode?.toLong(),
    exitSignal = exitSignal?.toLong(),
    endState = endState?.wire,
    startedAt = startedAt,
    endedAt = endedAt,
)

/**
 * Unlike job rows, attempt rows are never skipped. Each wire column passes straight through
 * fromWire.
 */
internal fun Training_attempts.toTrainingAttemptRecord(): TrainingAttemptRecord =
    TrainingAttemptRecord(
        jobId = jobId,
        attempt = attempt.toInt(),
        rootPid = rootPid,
        rootStartedAt = rootStartedAt,
        workerPid = workerPid,
        resumedFrom = resumedFrom,
        resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
        ingestOffset = ingestOffset,
        exitCode = exitCode?.toInt(),
        exitSignal = exitSignal?.toInt(),
        endState = JobState.fromWire(endState),
        startedAt = startedAt,
        endedAt = endedAt,
    )

private fun DatasetInfo.toRow(): Training_datasets = Training_datasets(
    id = id,
    sha256 = sha256,
    path = path.orEmpty(),
    sourceName = sourceName,
    formatGuess = formatGuess,
    rows = rows,
    sizeBytes = sizeBytes,
    origin = origin,
    parentIds = parentIds?.let { encodeStringList(it) },
    createdAt = createdAt,
)

internal fun Training_datasets.toDatasetInfo(): DatasetInfo = DatasetInfo(
    id = id,
    sha256 = sha256,
    rows = rows,
    sizeBytes = sizeBytes,
    formatGuess = formatGuess,
    sourceName = sourceName,
    origin = origin,
    parentIds = decodeStringList(parentIds, "parentIds", id),
    createdAt = createdAt,
    // An empty path stands for no path, as toRow writes it.
    path = path.takeIf { it.isNotEmpty() },
)

internal fun Local_model_lineage.toLineageRow(): LocalModelLineageRow = LocalModelLineageRow(
    id = id,
    origin = origin,
    kind = kind,
    format = format,
    location = location,
    path = path,
    sha256 = sha256,
    sizeBytes = sizeBytes,
    arch = arch,
    paramCount = paramCount,
    quant = quant,
    ctxLen = ctxLen,
    chatTemplateSha = chatTemplateSha,
    baseRef = baseRef,
    parentModelId = parentModelId,
    jobId = jobId,
    specHash = specHash,
    resolvedHash = resolvedHash,
    datasetSha256 = datasetSha256,
    verification = verification,
    status = status,
    displayName = displayName,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

internal fun Model_test_samples.toModelTestSample(): ModelTestSample = ModelTestSample(
    id = id,
    modelId = modelId,
    compareModelId = compareModelId,
    jobId = jobId,
    source = source,
    prompt = try {
        // An unreadable prompt becomes an empty list, so the sample still loads with its output
        // and verdict.
        trainingJson.decodeFromString<List<PromptMessage>>(PromptListSerializer, promptJson)
    } catch (e: IllegalArgumentException) {
        Logger.w(TRAINING_TAG, "Unreadable promptJson on model_test_samples row $id; reading it as empty", e)
        emptyList()
    },
    output = output,
    verdict = Verdict.fromWire(verdict),
    correction = correction,
    exportedTo = exportedTo,
    createdAt = createdAt,
)

/**
 * Encodes a flag as 1 or 0 for the INTEGER column that failureRetryable is read back from.
 */
private fun Boolean.toSqlFlag(): Long = if (this) 1L else 0L
