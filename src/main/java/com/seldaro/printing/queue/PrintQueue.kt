package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.model.ProtocolType
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Print job queue backed by a [PrintJobStore].
 *
 * Provides state transitions and query methods.
 */
public class PrintQueue(
    private val store: PrintJobStore,
    private val retryPolicy: RetryPolicy = RetryPolicy.default,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    // ── Reactive read ─────────────────────────────────────────────────────────

    /** Reactive stream of the full queue. */
    public val jobs: Flow<List<PrintJob>> = store.jobs

    /** Jobs that have been InFlight for longer than 60 seconds. */
    public val pendingConfirmation: Flow<List<PrintJob>> = store.jobs.map { jobs ->
        val now = clock()
        // Filters with a single `now` read per store emission, so a job that crosses the limit
        // while the store is idle appears only on the next emission. The limit is strict:
        // updatedAt 1_000 is included at now 61_001 but not at 61_000.
        jobs.filter { job ->
            job.state == PrintJobState.InFlight &&
                (now - job.updatedAt) > 60_000L
        }
    }

    // ── Write operations ──────────────────────────────────────────────────────

    /** Enqueue a new print job. Its id is derived from app, business, originator and sequence. */
    public suspend fun submit(
        appId: String,
        businessId: String,
        originatorId: String,
        sequence: Long,
        protocol: ProtocolType,
        transportUri: String,
        documentBlob: ByteArray,
        optionsJson: String,
    ): Result<PrintJob> {
        // Read once so both trailing timestamp fields get the same value and a new job starts with
        // no elapsed time.
        val ts = clock()
        // Same four inputs always give the same id; what a repeated id does is left to
        // store.insert.
        val id = PrintJobId.compute(appId, businessId, originatorId, sequence)
        // Arguments are positional, so their order must follow the PrintJob constructor exactly.
        val job = PrintJob(
            id,
            appId,
            businessId,
            originatorId,
            sequence,
            PrintJobState.Pending,
            transportUri,
            protocol,
            documentBlob,
            optionsJson,
            null,
            null,
            null,
            null,
            0,
            ts,
            ts,
        )
        // The store's Result is returned as is, so insert failures reach the caller unchanged.
        return store.insert(job)
    }

    /** Mark job as actively being submitted to the driver. */
    public suspend fun markSubmitted(id: String): Result<PrintJob> =
        store.transition(id, setOf(PrintJobState.Pending), PrintJobState.Submitted, nowMs = clock())

    /** Mark job as InFlight — driver accepted, confirmation pending. */
    public suspend fun markInFlight(id: String): Result<PrintJob> =
        store.transition(id, setOf(PrintJobState.Submitted), PrintJobState.InFlight, nowMs = clock())

    /** Mark job as confirmed — user confirmed printed successfully. */
    public suspend fun markConfirmed(id: String): Result<PrintJob> =
        store.transition(
            id,
            setOf(PrintJobState.InFlight, PrintJobState.Submitted),
            PrintJobState.Confirmed,
            nowMs = clock(),
        )

    /** Mark job failed with a reason. May later be retried via [retry]. */
    public suspend fun markFailed(id: String, reason: String): Result<PrintJob> =
        store.transition(
            id,
            setOf(PrintJobState.Pending, PrintJobState.Submitted, PrintJobState.InFlight),
            PrintJobState.Failed,
            failureReason = reason,
            nowMs = clock(),
        )

    /** Cancel a pending, submitted or failed job. */
    public suspend fun cancel(id: String): Result<PrintJob> =
        store.transition(
            id,
            setOf(PrintJobState.Pending, PrintJobState.Submitted, PrintJobState.Failed),
            PrintJobState.Cancelled,
            nowMs = clock(),
        )

    /** Retry a Failed job, moving it back to Pending. */
    public suspend fun retry(id: String): Result<PrintJob> {
        // A missing job is reported as a failure rather than null, unlike get().
        val job = store.get(id)
            ?: return Result.failure(
                PrintError.Queue.StorageFailure("Not found: $id").toThrowable()
            )

        // Guard: do not retry a job that is still InFlight — its outcome is unconfirmed.
        // Use confirmPrinted() or reportNotPrinted() first.
        if (job.state == PrintJobState.InFlight) {
            // Checked before the retry limit so an unconfirmed job gets this message rather than a
            // retry-count one.
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "Cannot retry InFlight job $id — confirmPrinted() or reportNotPrinted() first"
                ).toThrowable()
            )
        }

        // Uses the count from the snapshot read above; nothing here changes it.
        if (!retryPolicy.isRetryable(job.retryCount)) {
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "Job $id exceeded max retries (${retryPolicy.maxRetries})"
                ).toThrowable()
            )
        }
        // The expected-state set rechecks Failed at write time, so a job that changed state after
        // the read above is rejected by the store.
        return store.transition(id, setOf(PrintJobState.Failed), PrintJobState.Pending, nowMs = clock())
    }

    // ── Confirmation handshake ────────────────────────────────────────────────

    /**
     * User confirms a job was printed correctly.
     * Transitions InFlight → Confirmed.
     * The job is now terminal and can be removed by [purgeTerminal].
     */
    public suspend fun confirmPrinted(id: String): Result<PrintJob> =
        store.transition(id, setOf(PrintJobState.InFlight), PrintJobState.Confirmed, nowMs = clock())

    /**
     * User reports a job did NOT print correctly.
     * Transitions InFlight → Failed with reason "User reported not printed".
     * Job remains eligible for [retry] up to maxRetries.
     */
    public suspend fun reportNotPrinted(
        id: String,
        reason: String = "User reported not printed",
    ): Result<PrintJob> =
        store.transition(
            id,
            setOf(PrintJobState.InFlight),
            PrintJobState.Failed,
            failureReason = reason,
            nowMs = clock(),
        )

    /** Return a single job. Null if not found. */
    public suspend fun get(id: String): PrintJob? = store.get(id)

    /**
     * Delete terminal jobs older than [olderThanMs] milliseconds.
     *
     * Example: `queue.purgeTerminal(olderThanMs = 86_400_000L)` to remove 24h+ old jobs.
     */
    public suspend fun purgeTerminal(olderThanMs: Long): Int =
        store.purgeTerminal(clock(), olderThanMs)
}
