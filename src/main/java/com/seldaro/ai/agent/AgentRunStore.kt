/*
 * Persists agent runs through the repository and keeps large transcripts in files beside the
 * database. recordStart inserts the row, and recordCompletion later updates it with totals and the
 * transcript, then runs the retention sweep. The sweep removes the oldest runs' spill files before
 * deleting their rows in one batch. Repository and file errors are logged and swallowed rather
 * than rethrown, so reads fall back to an empty list or null.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.db.AgentRunPruneCandidate
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider

private const val TAG = "AgentRunStore"

/**
 * Local persistence for agent runs. Owns the transcript-spill policy (large
 * transcripts live beside the DB, rows keep a path) and the retention sweep.
 */
class AgentRunStore(
    private val repository: AppDataRepository,
    private val fileSystem: FileSystem,
    private val platformProvider: PlatformProvider,
    private val retentionLimit: () -> Int = { DEFAULT_RETENTION },
) {
    suspend fun recordStart(run: AgentRunRecord) {
        try {
            repository.insertAgentRun(run)
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "recordStart failed for ${run.id}: ${t.message}")
        }
    }

    suspend fun recordCompletion(
        id: String,
        status: String,
        completedAt: Long,
        inputTokens: Long = 0,
        outputTokens: Long = 0,
        costMicros: Long = 0,
        editCount: Long = 0,
        transcriptJson: String? = null,
    ) {
        // Only transcripts longer than 1,000,000 characters go to a file, leaving the row with a
        // path and no inline text; a transcript of exactly 1,000,000 characters stays inline.
        val (inline, path) = if (transcriptJson != null && transcriptJson.length > TRANSCRIPT_INLINE_MAX_CHARS) {
            val target = transcriptFilePath(id)
            try {
                fileSystem.writeFile(target, transcriptJson)
                null to target
            } catch (t: Throwable) {
                Logger.w("AgentRunStore", "transcript spill to $target failed: ${t.message}")
                // Keep the transcript inline when the spill fails.
                transcriptJson to null
            }
        } else {
            transcriptJson to null
        }
        try {
            repository.updateAgentRunStatus(
                id, status, completedAt,
                inputTokens, outputTokens,
                costMicros, editCount,
                inline, path,
            )
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "recordCompletion failed for $id: ${t.message}")
        }
        // Pruning runs after every completion, even when the status update above failed.
        pruneToRetentionLimit()
    }

    /** Drop the oldest runs beyond [retentionLimit], deleting their spill files. */
    suspend fun pruneToRetentionLimit() {
        val limit = retentionLimit()
        // A limit of zero or less turns retention off entirely.
        if (limit <= 0) return
        val beyond: List<AgentRunPruneCandidate> = try {
            // The repository returns the runs past the newest limit rows; an exception here skips
            // the sweep.
            repository.listAgentRunsBeyond(limit.toLong())
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "retention scan failed: ${t.message}")
            return
        }
        if (beyond.isEmpty()) return
        beyond.forEach { run ->
            val spill = run.transcriptPath
            // A null or blank path means there is no spill file to delete. A failed file delete is
            // logged and does not stop the rows from being removed.
            if (!spill.isNullOrBlank()) {
                try {
                    fileSystem.deleteFile(spill)
                } catch (t: Throwable) {
                    Logger.w("AgentRunStore", "transcript delete failed for $spill: ${t.message}")
                }
            }
        }
        try {
            // All ids go in a single delete call. If it throws, the success log is skipped, but
            // spill files deleted above stay deleted.
            repository.deleteAgentRunsByIds(beyond.map { it.id })
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "retention delete failed: ${t.message}")
            return
        }
        Logger.i("AgentRunStore", "pruned ${beyond.size} agent runs beyond the newest $limit")
    }

    suspend fun list(limit: Long = 50): List<AgentRunRecord> = try {
        repository.listAgentRuns(limit)
    } catch (t: Throwable) {
        Logger.w("AgentRunStore", "list failed: ${t.message}")
        emptyList()
    }

    suspend fun get(id: String): AgentRunRecord? = try {
        repository.getAgentRunById(id)
    } catch (t: Throwable) {
        Logger.w("AgentRunStore", "get($id) failed: ${t.message}")
        null
    }

    /**
     * Spill file path for [id]: a sibling of the database file, with the id
     * reduced to letters, digits, '-' and '_'.
     */
    internal fun transcriptFilePath(id: String): String {
        val db = platformProvider.databasePath
        // Both '/' and '\\' count as separators. A separator at index 0, as in "/app.db", gives a
        // bare file name.
        val sep = maxOf(db.lastIndexOf('/'), db.lastIndexOf('\\'))
        // For example, database "/data/app.db" and id "a/b:1" give
        // "/data/agent-transcript-ab1.json".
        val safeId = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val name = "agent-transcript-$safeId.json"
        return if (sep > 0) db.substring(0, sep) + "/" + name else name
    }

    companion object {
        const val DEFAULT_RETENTION = 500
        const val SETTING_RETENTION = "agent_runs_retention"
        const val TRANSCRIPT_INLINE_MAX_CHARS = 1_000_000
    }
}
