package com.seldaro.storage.feature.sync.manager

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.repository.SyncRepository
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncManager(private val repository: SyncRepository) {

    companion object {
        private const val MAX_RETRIES = 5
        private const val SYNCED_RETENTION_MS = 7L * 24 * 60 * 60 * 1000   // keep synced rows visible 7 days
        private const val MAX_DEAD_RETAINED = 200                          // keep the newest N DEAD rows
        private const val MAX_BACKOFF_SHIFT = 5                             // 15s base << 5 ≈ 8 min
        private const val MAX_BACKOFF_MS = 5L * 60 * 1000                   // 5 min hard cap
        private const val JITTER_FRACTION = 0.20                            // up to +20% jitter

        private const val STATUS_SYNCED = "SYNCED"
        private const val STATUS_DEAD = "DEAD"
        private const val STATUS_PENDING = "PENDING"
    }

    // Own supervisor scope so one failed sync job doesn't cancel the loop's siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("SyncManager"))
    private val mutex = Mutex()
    private var isSyncing = false

    // Consecutive sync passes that saw transient failures and no success.
    // Drives exponential backoff so an offline device doesn't retry every 15s.
    private var transientStreak = 0

    private val handlers = mutableMapOf<String, SyncHandler>()

    fun registerHandler(eventType: String, handler: SyncHandler) {
        // A later registration for the same event type replaces the earlier handler.
        handlers[eventType] = handler
    }

    fun startSyncLoop(intervalMs: Long = 15_000) {
        // Each call launches another loop. Overlapping passes from extra loops return early
        // through the isSyncing guard.
        scope.launch {
            while (isActive) {
                // First iteration runs immediately, before any delay.
                syncPendingEvents()
                delay(nextDelayMs(intervalMs))
            }
        }
    }

    /** The delay before the next tick: the base interval when healthy, exponential
     *  backoff (with jitter) after consecutive transient-only failures. */
    internal fun nextDelayMs(intervalMs: Long): Long {
        if (transientStreak <= 0) return intervalMs
        // With a 15000 ms interval, a streak of 1 gives 30000, 3 gives 120000, and 5 or more gives
        // 480000, capped to 300000. Capping the shift keeps a long streak from shifting the
        // interval out of range.
        val backoff = minOf(intervalMs shl minOf(transientStreak, MAX_BACKOFF_SHIFT), MAX_BACKOFF_MS)
        // Jitter is added after the cap, so the delay can reach 360000 ms, up to 20% past
        // MAX_BACKOFF_MS.
        val jitter = (backoff * Random.nextDouble(0.0, JITTER_FRACTION)).toLong()
        return backoff + jitter
    }

    suspend fun syncPendingEvents() {
        // No tenant configured yet — defer the replay entirely.
        if (SeldaroClientConfig.appId.isEmpty()) {
            SeldaroLogger.d("SyncManager", "Sync deferred — no appId configured yet")
            return
        }

        // Check before lock for performance — then verify under lock before committing
        if (isSyncing) return
        mutex.withLock {
            // Re-check under the lock so two passes racing past the unlocked check cannot both
            // start.
            if (isSyncing) return
            isSyncing = true
        }
        try {
            // At most 10 events per pass. The rest wait for later ticks.
            val pendingEvents = repository.getPendingEvents(limit = 10)
            if (pendingEvents.isNotEmpty()) {
                val (success, transient, rejected) = replayAll(pendingEvents)
                // A pass with transient holds and no success counts toward backoff;
                // any other outcome resets it to the healthy cadence.
                transientStreak = if (transient > 0 && success == 0) transientStreak + 1 else 0
                if (success > 0 || rejected > 0) pruneLedger()
            } else {
                // An empty queue counts as healthy and restores the base interval.
                transientStreak = 0
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e   // never swallow scope cancellation
            SeldaroLogger.e("SyncManager", "Error in sync loop", e)
        } finally {
            // Reset even when the pass throws, or every later tick would return early.
            isSyncing = false
        }
    }

    /** Tallies (success, transient, rejected) outcomes for one pass, so the loop can drive backoff and pruning. */
    private suspend fun replayAll(pendingEvents: List<SyncEvent>): Triple<Int, Int, Int> {
        var success = 0
        var transient = 0
        var rejected = 0
        for (event in pendingEvents) {
            when (processEvent(event)) {
                is SyncResult.Success -> success++
                is SyncResult.Retry -> transient++
                is SyncResult.Reject -> rejected++
                null -> {} // parked — not evaluated
            }
        }
        return Triple(success, transient, rejected)
    }

    /**
     * Outbox ledger toll. SYNCED rows older than the audit window are purged and the newest
     * [MAX_DEAD_RETAINED] DEAD rows kept, so the flight recorder doesn't grow forever. PENDING
     * rows are NEVER eligible. Only pruned after a pass that
     * actually changed state — a steady healthy queue is left alone.
     */
    private suspend fun pruneLedger() {
        // A failed prune is only logged. It does not affect the pass outcome or the backoff
        // streak.
        try {
            val now = Clock.System.now().toEpochMilliseconds()
            val cutoff = now - SYNCED_RETENTION_MS
            repository.getEventsByStatus(STATUS_SYNCED)
                // Skip epoch-0 / clocks that read 1970: those look "ancient" and would be
                // purged the instant they're written. Their true age is unknowable, so
                // leave them.
                .filter { it.timestamp in 1L until cutoff }
                .forEach { repository.deleteEvent(it.eventId) }

            // Sorted newest first, so the drop keeps the 200 most recent DEAD rows. With 200 or
            // fewer, nothing is deleted.
            repository.getEventsByStatus(STATUS_DEAD)
                .sortedByDescending { it.timestamp }
                .drop(MAX_DEAD_RETAINED)
                .forEach { repository.deleteEvent(it.eventId) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("SyncManager", "Ledger prune failed", e)
        }
    }

    // Replays one event and records its outcome in the repository. Returns null when the
    // event is parked because it belongs to another tenant.
    private suspend fun processEvent(event: SyncEvent): SyncResult? {
        // The tenant stamp carried on the event decides where it is replayed: an unstamped
        // event is replayed for the active tenant, while a stamp that doesn't match the
        // active tenant parks the event.
        val activeTenant = SeldaroClientConfig.appId
        val eventTenant = TenantStamp.appIdOf(event, SyncEvent.serializer())
        // Parking requires both ids to be non-empty, so an event with no stamp is always replayed
        // here.
        if (eventTenant.isNotEmpty() && activeTenant.isNotEmpty()
            && eventTenant != activeTenant
        ) {
            SeldaroLogger.d(
                "SyncManager",
                "Parking event ${event.eventId} (appId=$eventTenant) — active tenant is $activeTenant",
            )
            // Parked events are counted neither as success nor as transient, so they do not affect
            // backoff.
            return null
        }

        // A missing handler is a transient hold. The event stays PENDING with its retryCount
        // untouched, so it never dead-letters for this reason.
        val handler = handlers[event.eventType] ?: run {
            val reason = "No handler registered for type ${event.eventType}"
            SeldaroLogger.w(
                "SyncManager",
                "Event ${event.eventId} (${event.eventType}) transient failure — will retry: $reason",
            )
            return SyncResult.Retry(reason)
        }
        val result = try {
            handler.handle(event)
        } catch (e: Exception) {
            if (e is CancellationException) throw e   // never spend a retry slot on cancellation
            // A throwing handler counts as a rejection and uses up a retry slot, unlike a Retry
            // result.
            SyncResult.Reject(e.message ?: "Handler threw ${e::class.simpleName}")
        }

        when (result) {
            is SyncResult.Success -> {
                // A success clears the error message and keeps the retryCount it had.
                repository.updateEventStatus(event.eventId, STATUS_SYNCED, null, event.retryCount)
            }
            is SyncResult.Retry -> {
                // Don't escalate retryCount — this hold isn't the payload's fault (handler
                // not yet registered, network blip).
                SeldaroLogger.w(
                    "SyncManager",
                    "Event ${event.eventId} (${event.eventType}) transient failure — will retry: ${result.reason}",
                )
            }
            is SyncResult.Reject -> {
                val nextRetryCount = event.retryCount + 1
                // With MAX_RETRIES = 5, an event arriving with retryCount 4 that is rejected
                // reaches 5 and goes DEAD, so it gets five rejections in all.
                if (nextRetryCount >= MAX_RETRIES) {
                    repository.updateEventStatus(
                        event.eventId,
                        STATUS_DEAD,
                        result.reason,
                        nextRetryCount,
                    )
                    SeldaroLogger.e(
                        "SyncManager",
                        "Event ${event.eventId} (${event.eventType}) → DEAD after $nextRetryCount attempts: ${result.reason}",
                    )
                } else {
                    repository.updateEventStatus(
                        event.eventId,
                        STATUS_PENDING,
                        result.reason,
                        nextRetryCount,
                    )
                    SeldaroLogger.w(
                        "SyncManager",
                        "Event ${event.eventId} (${event.eventType}) attempt $nextRetryCount/$MAX_RETRIES rejected: ${result.reason}",
                    )
                }
            }
        }
        // The result is returned so replayAll can tally it for backoff and pruning.
        return result
    }

    /**
     * Moves every DEAD event back to PENDING with `retryCount = 0`, keeping its last
     * error message, so it is replayed again.
     *
     * Returns the count of events re-queued.
     */
    suspend fun requeueDeadEvents(): Int {
        // Re-queued events restart at retryCount 0, so each gets a full MAX_RETRIES budget again.
        val dead = repository.getEventsByStatus(STATUS_DEAD)
        dead.forEach { event ->
            repository.updateEventStatus(event.eventId, STATUS_PENDING, event.errorMessage, 0)
        }
        if (dead.isNotEmpty()) {
            SeldaroLogger.i("SyncManager", "Re-queued ${dead.size} DEAD event(s) for replay")
        }
        return dead.size
    }
}
