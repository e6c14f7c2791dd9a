/*
 * Keeps print jobs in an insertion-ordered map guarded by one Mutex, so each insert, state change,
 * read, sweep and removal runs alone. Each successful change ends by copying the map's values into
 * the jobs StateFlow. Collectors observe those values as a list. Job state moves only through
 * transition, which checks the current state against an expected set before storing an updated
 * copy.
 */
package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [PrintJobStore] implementation using a coroutine Mutex.
 *
 * All atomicity is guaranteed by the Mutex — it is the CAS equivalent.
 * Data does not survive process termination.
 */
class InMemoryPrintJobStore : PrintJobStore {

    private val mutex   = Mutex()
    /**
     * LinkedHashMap keeps insertion order. Replacing a value in transition keeps the key's
     * position, so eviction picks by insert time, not confirmation time.
     */
    private val byId    = LinkedHashMap<String, PrintJob>()
    private val _jobs   = MutableStateFlow<List<PrintJob>>(emptyList())

    override val jobs: StateFlow<List<PrintJob>> = _jobs.asStateFlow()

    override suspend fun insert(job: PrintJob): Result<PrintJob> = mutex.withLock {
        // The duplicate check runs before the capacity check, so a duplicate id never evicts
        // anything.
        if (byId.containsKey(job.id)) {
            return Result.failure(PrintError.Queue.DuplicateJob(job.id).toThrowable())
        }
        // At 500 jobs, the first-inserted Confirmed job is removed and the new one added, leaving
        // the size at 500.
        if (byId.size >= PrintJobStore.MAX_JOBS) {
            // Eviction: only the oldest Confirmed job may be dropped. If no
            // Confirmed job exists, reject the new insert.
            val oldest = byId.entries.firstOrNull { it.value.state == PrintJobState.Confirmed }
            if (oldest != null) byId.remove(oldest.key)
            else return Result.failure(PrintError.Queue.QueueFull.toThrowable())
        }
        byId[job.id] = job
        publish()
        Result.success(job)
    }

    override suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String?,
        nowMs: Long,
    ): Result<PrintJob> = mutex.withLock {
        val current = byId[jobId]
            ?: return Result.failure(PrintError.Queue.StorageFailure("Not found: $jobId").toThrowable())

        // On a mismatch the stored job is left unchanged.
        if (current.state !in expectedStates) {
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "CAS failed for $jobId: expected one of $expectedStates but was ${current.state}",
                ).toThrowable(),
            )
        }

        // For example, going from Failed to Pending at nowMs 5000 with retryCount 2 gives
        // retryCount 3 and updatedAt 5000. A null failureReason keeps the old reason.
        val updated = current.copy(
            state         = newState,
            submittedAt   = if (newState == PrintJobState.Submitted) nowMs else current.submittedAt,
            confirmedAt   = if (newState == PrintJobState.Confirmed) nowMs else current.confirmedAt,
            failedAt      = if (newState == PrintJobState.Failed)    nowMs else current.failedAt,
            failureReason = failureReason ?: current.failureReason,
            retryCount    = if (newState == PrintJobState.Pending && current.state == PrintJobState.Failed)
                current.retryCount + 1 else current.retryCount,
            updatedAt     = nowMs,
        )
        byId[jobId] = updated
        publish()
        Result.success(updated)
    }

    override suspend fun get(jobId: String): PrintJob? = mutex.withLock { byId[jobId] }

    override suspend fun sweepStuck(nowMs: Long, staleMs: Long): List<PrintJob> =
        mutex.withLock {
            // The comparison is strict: with nowMs 100000, updatedAt 40000 and staleMs 60000, the
            // job is not returned. This method only reads and leaves state unchanged.
            byId.values.filter { it.state == PrintJobState.InFlight && (nowMs - it.updatedAt) > staleMs }
        }

    override suspend fun delete(jobId: String) = mutex.withLock {
        byId.remove(jobId)
        // Publishes even when no job had that id.
        publish()
    }

    override suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long): Int = mutex.withLock {
        val toRemove = byId.values.filter {
            it.state in TERMINAL_PRINT_STATES && (nowMs - it.updatedAt) > olderThanMs
        }.map { it.id }
        toRemove.forEach { byId.remove(it) }
        // Skips publishing when nothing was old enough to remove.
        if (toRemove.isNotEmpty()) publish()
        toRemove.size
    }

    override suspend fun count(): Int = mutex.withLock { byId.size }

    private fun publish() {
        // Copies the values into a new list, so later map changes do not alter what collectors
        // already hold.
        _jobs.value = byId.values.toList()
    }
}
