package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

/**
 * Maps between generated query rows and repository records. Every read and write goes through
 * getQ().
 */
class AppDataRepositoryImpl : AppDataRepository {

    override suspend fun getKnowledgeSyncState(businessId: String): KnowledgeSyncStateRow? {
        // Returns null when no sync-state row exists for this businessId.
        return getQ().getKnowledgeSyncState(businessId)
            .awaitAsOneOrNull()
            ?.let {
                KnowledgeSyncStateRow(
                    businessId = it.businessId,
                    serverCursor = it.serverCursor,
                    lastPushAt = it.lastPushAt,
                    lastPullAt = it.lastPullAt,
                )
            }
    }

    override suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow) {
        getQ().setKnowledgeSyncState(
            businessId = state.businessId,
            serverCursor = state.serverCursor,
            lastPushAt = state.lastPushAt,
            lastPullAt = state.lastPullAt,
        )
    }

    override suspend fun insertAgentRun(run: AgentRunRecord) {
        getQ().insertAgentRun(
            id = run.id,
            title = run.title,
            prompt = run.prompt,
            model = run.model,
            providerId = run.providerId,
            status = run.status,
            source = run.source,
            startedAt = run.startedAt,
            completedAt = run.completedAt,
            inputTokens = run.inputTokens,
            outputTokens = run.outputTokens,
            costMicros = run.costMicros,
            transcriptJson = run.transcriptJson,
            transcriptPath = run.transcriptPath,
            editCount = run.editCount,
            agentId = run.agentId,
            agentVersion = run.agentVersion,
        )
    }

    override suspend fun updateAgentRunStatus(
        id: String,
        status: String,
        completedAt: Long?,
        inputTokens: Long,
        outputTokens: Long,
        costMicros: Long,
        editCount: Long,
        transcriptJson: String,
        transcriptPath: String,
    ) {
        // Only status, completion time, token counts, cost, edit count and transcript fields are
        // passed. Title, prompt, model and agent fields are left as inserted.
        getQ().updateAgentRunStatus(
            status = status,
            completedAt = completedAt,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            costMicros = costMicros,
            editCount = editCount,
            transcriptJson = transcriptJson,
            transcriptPath = transcriptPath,
            id = id,
        )
    }

    /**
     * The limit is clamped to 1..1000, so 0 reads one run and 5000 reads at most 1000.
     */
    override suspend fun listAgentRuns(limit: Long): List<AgentRunRecord> =
        getQ().listAgentRuns(limit.coerceIn(1, 1000)).awaitAsList().map { it.toRecord() }

    override suspend fun getAgentRunById(id: String): AgentRunRecord? =
        getQ().getAgentRunById(id).awaitAsOneOrNull()?.toRecord()

    /**
     * A negative keep is treated as 0. Each candidate carries its transcriptPath alongside the id.
     */
    override suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate> =
        getQ().listAgentRunIdsBeyond(keep.coerceAtLeast(0)).awaitAsList()
            .map { AgentRunPruneCandidate(it.id, it.transcriptPath) }

    override suspend fun deleteAgentRunsByIds(ids: List<String>) {
        // An empty id list returns early, so no delete statement is issued.
        if (ids.isEmpty()) return
        getQ().deleteAgentRunsByIds(ids)
    }

    private fun Agent_runs.toRecord() = AgentRunRecord(
        id = id,
        title = title,
        prompt = prompt,
        model = model,
        providerId = providerId,
        status = status,
        source = source,
        startedAt = startedAt,
        completedAt = completedAt,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        costMicros = costMicros,
        transcriptJson = transcriptJson,
        transcriptPath = transcriptPath,
        editCount = editCount,
        agentId = agentId,
        agentVersion = agentVersion,
    )

    override suspend fun insertModelCall(call: ModelCallRecord) {
        // The Boolean isLocal is stored as a Long column value: true becomes 1, false becomes 0.
        getQ().insertModelCall(
            createdAt = call.createdAt,
            source = call.source,
            providerId = call.providerId,
            modelId = call.modelId,
            inputTokens = call.inputTokens,
            outputTokens = call.outputTokens,
            isLocal = if (call.isLocal) 1L else 0L,
        )
    }

}
