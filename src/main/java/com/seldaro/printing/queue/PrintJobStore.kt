package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import kotlinx.coroutines.flow.Flow

/**
 * Store for print queue state.
 *
 * **Atomicity:** Every state read-modify-write goes through [transition] which
 * enforces compare-and-swap (CAS). [transition] accepts a set of expected current
 * states; the write proceeds only if one of those states matches. This is the
 * in-memory equivalent of a SQLite `UPDATE … WHERE state = ?`.
 */
interface PrintJobStore {

    /** Reactive stream of all jobs. */
    val jobs: Flow<List<PrintJob>>

    // Insert

    /**
     * Inserts [job].
     *
     * Fails with [PrintError.Queue.DuplicateJob] if a job with the same [PrintJob.id]
     * already exists, or [PrintError.Queue.QueueFull] if [MAX_JOBS] is reached.
     */
    suspend fun insert(job: PrintJob): Result<PrintJob>

    // CAS state transition

    /**
     * Atomically transition [jobId] to [newState] only if its current state is
     * one of [expectedStates]. Sets [updatedAt] to [nowMs].
     *
     * @param failureReason Optional human-readable reason set on the job.
     *   Pass null to leave unchanged.
     *
     * Fails with [PrintError.Queue.StorageFailure] if the current state does not
     * match any of [expectedStates], or if [jobId] does not exist.
     */
    suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String? = null,
        nowMs: Long,
    ): Result<PrintJob>

    // Read

    suspend fun get(jobId: String): PrintJob?

    // Recovery: find stuck InFlight jobs

    /**
     * Returns jobs stuck in [PrintJobState.InFlight] whose [updatedAt] is older
     * than [staleMs] milliseconds. Callers may transition them to Pending for retry.
     */
    suspend fun sweepStuck(nowMs: Long, staleMs: Long = DEFAULT_STALE_MS): List<PrintJob>

    // Maintenance

    suspend fun delete(jobId: String)

    /**
     * Removes jobs in TERMINAL_PRINT_STATES whose updatedAt is more than olderThanMs before nowMs.
     * Returns how many were removed.
     */
    suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long = DEFAULT_TERMINAL_RETENTION_MS): Int

    suspend fun count(): Int

    companion object {
        /**
         * At this size, insert must evict a Confirmed job or fail with QueueFull.
         */
        const val MAX_JOBS                   = 500
        /**
         * InFlight jobs untouched for longer than this are returned by sweepStuck.
         */
        const val DEFAULT_STALE_MS           = 60_000L          // 60 s
        const val DEFAULT_TERMINAL_RETENTION_MS = 86_400_000L   // 24 h
    }
}

/** States a job never leaves; [PrintJobStore.purgeTerminal] removes jobs in them. Failed can still be retried. */
internal val TERMINAL_PRINT_STATES: Set<PrintJobState> = setOf(PrintJobState.Confirmed, PrintJobState.Cancelled)
