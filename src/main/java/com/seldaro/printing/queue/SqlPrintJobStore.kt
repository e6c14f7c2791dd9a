/*
 * Persists print jobs in a key-value UserDefaults store, with one JSON entry per job under a key
 * built from its id and a JSON list of ids under a single index key. That index sets both
 * membership and order. Every public operation holds one Mutex, so index read-modify-write
 * sequences never interleave. Mutating paths write the job entry, then the index, then republish
 * the jobs flow by decoding every indexed entry. A removed job's entry is overwritten with an
 * empty string, which readOne reports as null.
 */
package com.seldaro.printing.queue

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SqlPrintJobStore(
    private val userDefaults: UserDefaults = UserDefaults.shared(),
) : PrintJobStore {

    private val json = AppJson.json
    private val mutex = Mutex()
    private val indexKey = "print_jobs_index"

    /**
     * Written only by init and publish; it holds jobs in index order, dropping ids whose entries
     * are empty or fail to decode.
     */
    private val _jobs = MutableStateFlow<List<PrintJob>>(emptyList())
    override val jobs: Flow<List<PrintJob>> = _jobs.asStateFlow()

    init {
        try {
            _jobs.value = readAll()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown ahead of the generic Exception catch so it propagates
            // instead of being logged as a failure; every later catch follows the same pattern.
            throw ce
        } catch (e: Exception) {
            SeldaroLogger.e("SqlPrintJobStore", "Initial hydrate failed: ${e.message}", e)
            _jobs.value = emptyList()
        }
    }

    private fun jobKey(id: String): String = "print_job_$id"

    override suspend fun insert(job: PrintJob): Result<PrintJob> = mutex.withLock {
        val ids = readIds().toMutableList()

        // Duplicates are detected against the index only, not by probing for an existing entry.
        if (job.id in ids) {
            return@withLock Result.failure(
                PrintError.Queue.DuplicateJob(job.id).toThrowable()
            )
        }

        // At capacity, evict the first confirmed job; an empty value marks a removed entry.
        if (ids.size >= 500) {
            // Ids are appended on insert, so this scans from the oldest insertion and decodes
            // entries until the first Confirmed one; with 500 ids and the first Confirmed at
            // position 3, that job is removed and the list returns to 500 after the add.
            val oldConfirmed = ids.firstOrNull { id ->
                readOne(id)?.state == PrintJobState.Confirmed
            }
            if (oldConfirmed != null) {
                ids.remove(oldConfirmed)
                userDefaults.store(jobKey(oldConfirmed), "")
            } else {
                return@withLock Result.failure(
                    PrintError.Queue.QueueFull.toThrowable()
                )
            }
        }

        try {
            // The entry is stored before the id is appended, so the index is written only after
            // the new entry exists.
            userDefaults.store(jobKey(job.id), json.encodeToString(PrintJob.serializer(), job))
            ids.add(job.id)
            writeIds(ids)
            // Publishes from the in-memory list rather than re-reading the index just written.
            publish(ids)
            Result.success(job)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            SeldaroLogger.e("SqlPrintJobStore", "insert failed: ${e.message}", e)
            Result.failure(
                PrintError.Queue.StorageFailure(e.message ?: "unknown").toThrowable()
            )
        }
    }

    override suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String?,
        nowMs: Long,
    ): Result<PrintJob> = mutex.withLock {
        // A missing or undecodable job is reported as StorageFailure, the same type as a state
        // mismatch.
        val current = readOne(jobId) ?: return@withLock Result.failure(
            PrintError.Queue.StorageFailure("Not found: $jobId").toThrowable()
        )

        if (current.state !in expectedStates) {
            return@withLock Result.failure(
                PrintError.Queue.StorageFailure(
                    "CAS failed for $jobId: expected one of $expectedStates but was ${current.state}"
                ).toThrowable()
            )
        }

        // Only the timestamp matching newState is set to nowMs. A null failureReason keeps the old
        // reason. retryCount grows only on Failed to Pending: 2 becomes 3, while Pending to
        // Pending keeps 2.
        val updated = current.copy(
            state = newState,
            submittedAt = if (newState == PrintJobState.Submitted) nowMs else current.submittedAt,
            confirmedAt = if (newState == PrintJobState.Confirmed) nowMs else current.confirmedAt,
            failedAt = if (newState == PrintJobState.Failed) nowMs else current.failedAt,
            failureReason = failureReason ?: current.failureReason,
            retryCount = if (
                newState == PrintJobState.Pending && current.state == PrintJobState.Failed
            ) {
                current.retryCount + 1
            } else {
                current.retryCount
            },
            updatedAt = nowMs,
        )

        try {
            userDefaults.store(jobKey(jobId), json.encodeToString(PrintJob.serializer(), updated))
            // Transition leaves the index unchanged, so publish re-reads it.
            publish(readIds())
            Result.success(updated)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            SeldaroLogger.e("SqlPrintJobStore", "transition failed: ${e.message}", e)
            Result.failure(
                PrintError.Queue.StorageFailure(e.message ?: "unknown").toThrowable()
            )
        }
    }

    override suspend fun get(jobId: String): PrintJob? = mutex.withLock { readOne(jobId) }

    override suspend fun sweepStuck(nowMs: Long, staleMs: Long): List<PrintJob> = mutex.withLock {
        // Read-only; the comparison is strict, so with nowMs 10000, updatedAt 4000 and staleMs
        // 6000 the gap of 6000 is not stale.
        readAll().filter { job ->
            job.state == PrintJobState.InFlight && (nowMs - job.updatedAt) > staleMs
        }
    }

    override suspend fun delete(jobId: String) {
        mutex.withLock {
            val ids = readIds().toMutableList()
            // An id absent from the index is a no-op, and its entry is left untouched.
            if (ids.remove(jobId)) {
                userDefaults.store(jobKey(jobId), "")
                writeIds(ids)
                publish(ids)
            }
        }
    }

    override suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long): Int = mutex.withLock {
        val ids = readIds().toMutableList()
        // Unreadable entries are purged along with old terminal jobs.
        val toRemove = ids.filter { id ->
            val job = readOne(id)
            // With nowMs 100000, olderThanMs 60000 and updatedAt 30000, a terminal job's age of
            // 70000 exceeds the limit, so it is purged.
            job == null || (job.state in TERMINAL_PRINT_STATES && (nowMs - job.updatedAt) > olderThanMs)
        }

        if (toRemove.isNotEmpty()) {
            toRemove.forEach { userDefaults.store(jobKey(it), "") }
            ids.removeAll(toRemove.toSet())
            writeIds(ids)
            publish(ids)
        }

        // The count includes unreadable entries removed alongside terminal jobs.
        toRemove.size
    }

    override suspend fun count(): Int = mutex.withLock { readIds().size }

    private fun readIds(): List<String> {
        val raw = userDefaults.retrieve(indexKey)
        if (raw.isEmpty()) return emptyList()

        return try {
            json.decodeFromString(
                ListSerializer(String.serializer()),
                raw
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // After a failed decode, the next writeIds stores a list built from this empty one.
            SeldaroLogger.e("SqlPrintJobStore", "Index decode failed; resetting: ${e.message}", e)
            emptyList()
        }
    }

    private fun writeIds(ids: List<String>) {
        userDefaults.store(
            indexKey,
            json.encodeToString(
                ListSerializer(String.serializer()),
                ids
            )
        )
    }

    private fun readOne(id: String): PrintJob? {
        val raw = userDefaults.retrieve(jobKey(id))
        // An empty value is the removal marker written by insert, delete and purgeTerminal.
        if (raw.isEmpty()) return null

        return try {
            json.decodeFromString(PrintJob.serializer(), raw)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            SeldaroLogger.e("SqlPrintJobStore", "Decode of $id failed: ${e.message}", e)
            null
        }
    }

    private fun readAll(): List<PrintJob> {
        return readIds().mapNotNull { id -> readOne(id) }
    }

    private fun publish(ids: List<String>) {
        // Decodes every indexed entry on each call, so the cost grows with the index size.
        _jobs.value = ids.mapNotNull { id -> readOne(id) }
    }
}
