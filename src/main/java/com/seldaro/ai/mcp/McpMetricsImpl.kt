/*
 * Tracks tool calls in memory and, when a store is supplied, also in a durable ledger. Each
 * recordToolCall appends to a bounded deque and bumps session counters under one lock. It then
 * republishes the recent-call feed and a freshly computed snapshot to two StateFlows. After the
 * lock is released it launches a write to the store. snapshot and snapshotJson compute from the
 * in-memory window, while lifetimeSnapshot reads aggregates back from the store. reset clears
 * memory first, then the store asynchronously.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformLock
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Thread-safe implementation of [McpMetrics].
 *
 * Uses a rolling deque of the most recent calls for percentile/per-tool stats, while **lifetime**
 * totals (and per-tool rollups) are served by [lifetimeSnapshot] from the durable [McpMetricsStore]
 * when one is wired in. Without a store, [lifetimeSnapshot] returns null.
 */
class McpMetricsImpl(
    /** Durable ledger; when null, lifetime stats stay in-memory only (session-scoped). */
    private val store: McpMetricsStore? = null,
    /** Scope used to fire persistence writes. Defaults to a dedicated supervisor scope. */
    persistScope: CoroutineScope? = null,
) : McpMetrics {

    /**
     * Captured once at construction; uptimeMs subtracts it, so uptime counts from when this object
     * was created.
     */
    private val startTime = Clock.System.now().toEpochMilliseconds()
    /**
     * Oldest call first, newest last; trimmed to MAX_RETAINED_RECORDS and only touched while
     * holding lock.
     */
    private val recentCalls = ArrayDeque<ToolCallRecord>()

    // In-memory totals for this session. They drive snapshot(); lifetimeSnapshot() reads the
    // persisted ledger instead. The rolling `recentCalls` deque drives the live percentiles / UI feed.
    private var lifetimeTotal = 0L
    private var lifetimeSuccess = 0L
    private var lifetimeFailure = 0L

    /**
     * Non-null only when a store exists, so both launch sites do nothing without one; a
     * caller-supplied persistScope wins, and the default SupervisorJob keeps one failed write from
     * cancelling the others.
     */
    private val writeScope: CoroutineScope? = store?.let {
        persistScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /**
     * Holds a default snapshot until the first recorded call or reset replaces it.
     */
    private val _metricsFlow = MutableStateFlow(
        McpMetricsSnapshot()
    )
    private val _recentCallsFlow = MutableStateFlow<List<ToolCallRecord>>(emptyList())

    override val metricsFlow: StateFlow<McpMetricsSnapshot> = _metricsFlow.asStateFlow()
    override val recentCallsFlow: StateFlow<List<ToolCallRecord>> = _recentCallsFlow.asStateFlow()

    /**
     * Guards the deque, the three counters and the flow updates, so readers never see a
     * half-applied call.
     */
    private val lock = PlatformLock()

    override fun recordToolCall(toolName: String, durationMs: Long, success: Boolean, error: String?, result: String?) {
        // Roughly four characters per token, using integer division: 10,000 chars gives 2,500, 3
        // chars gives 0, and 3,000,000 chars is capped to 250,000.
        val tokenEstimate = when {
            result == null -> 0
            // Very large payloads: estimate from a capped length.
            result.length > TOKEN_ESTIMATE_INPUT_CAP -> {
                Logger.w(LOG_TAG, "Tool '$toolName' returned ${result.length} chars; truncating to " +
                    "$TOKEN_ESTIMATE_INPUT_CAP for the token estimate.")
                TOKEN_ESTIMATE_INPUT_CAP / 4
            }
            else -> result.length / 4
        }
        val record = ToolCallRecord(
            toolName = toolName,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            durationMs = durationMs,
            success = success,
            error = error,
            tokenEstimate = tokenEstimate
        )
        // The token estimate and its logging are done before locking, so the lock is held only for
        // the deque and counter updates.
        lock.acquire()
        try {
            recentCalls.addLast(record)

            // Rolling in-memory lifetime totals.
            lifetimeTotal++
            if (success) lifetimeSuccess++ else lifetimeFailure++

            while (recentCalls.size > MAX_RETAINED_RECORDS) {
                recentCalls.removeFirst()
            }

            // The feed is newest first: with 150 retained records it takes the last 100 and
            // reverses them, so the latest call is element 0.
            _recentCallsFlow.value = recentCalls.takeLast(RECENT_CALLS_SHOWN).reversed()
            // Recomputed on every call while still locked, so collectors get a snapshot matching
            // the counters just bumped.
            _metricsFlow.value = computeSnapshotLocked()
        } finally {
            lock.release()
        }

        // Persist durably, off the call path and stamped with the original completion time
        // (record.timestamp) rather than the later async write time.
        writeScope?.launch {
            // Runs after the lock is released, so a slow or failing store never blocks or breaks
            // the caller. Cancellation is rethrown so the scope can shut down, and every other
            // error is only logged.
            try {
                store?.record(
                    toolName = record.toolName,
                    atEpochMs = record.timestamp,
                    durationMs = record.durationMs,
                    success = record.success,
                    tokenEstimate = record.tokenEstimate.toLong(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(LOG_TAG, "Failed to persist tool call '${record.toolName}'", e)
            }
        }
    }

    /**
     * Clears in-memory state synchronously, then launches the ledger clear in the background with
     * the same log-and-continue handling as writes.
     */
    override fun reset() {
        lock.acquire()
        try {
            recentCalls.clear()
            lifetimeTotal = 0L
            lifetimeSuccess = 0L
            lifetimeFailure = 0L
            // Publishes defaults right away so collectors see the cleared state without waiting
            // for another call.
            _metricsFlow.value = McpMetricsSnapshot()
            _recentCallsFlow.value = emptyList()
        } finally {
            lock.release()
        }

        writeScope?.launch {
            try {
                store?.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(LOG_TAG, "Failed to clear the persisted tool-call ledger", e)
            }
        }
    }

    /**
     * Returns null both when no store is wired in and when reading fails. sinceEpochMs = 0 asks
     * for the whole ledger.
     */
    override suspend fun lifetimeSnapshot(): McpLifetimeSnapshot? {
        val s = store ?: return null
        return try {
            val stats = s.stats(sinceEpochMs = 0L)
            val perTool = s.perTool(sinceEpochMs = 0L)
            val total = stats.totalCalls
            val success = stats.successCalls
            // Failures are derived as total minus successes, and averages use integer division: 4
            // calls with 3 successes and 1,000 ms total give a 0.75 success rate and 250 ms.
            McpLifetimeSnapshot(
                totalCalls = total,
                totalSuccesses = success,
                totalFailures = total - success,
                successRate = if (total == 0L) 0.0 else success.toDouble() / total,
                avgLatencyMs = if (total == 0L) 0L else stats.totalDurationMs / total,
                toolMetrics = perTool.associate { t ->
                    t.toolName to ToolMetricsSummary(
                        toolName = t.toolName,
                        callCount = t.calls.toInt(),
                        successCount = t.successes.toInt(),
                        failureCount = (t.calls - t.successes).toInt(),
                        avgLatencyMs = if (t.calls == 0L) 0L else t.totalDurationMs / t.calls,
                        // The persisted ledger keeps duration sums, max and min (not a histogram), so a
                        // true p95 isn't recoverable — report 0.
                        p95LatencyMs = 0L,
                        maxLatencyMs = t.maxDurationMs,
                        minLatencyMs = t.minDurationMs,
                        totalTokenEstimate = t.totalTokenEstimate,
                        errorRate = if (t.calls == 0L) 0.0 else (t.calls - t.successes).toDouble() / t.calls,
                    )
                },
                since = stats.firstCallAt,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.w(LOG_TAG, "Failed to read the persisted tool-call ledger", e)
            null
        }
    }

    /**
     * Takes the value at rank size*p/100 and interpolates linearly toward the next element, with
     * both indices clamped. With 40 values at p=95, the rank is 38 and element 38 is returned.
     * With 10 values, the rank is 9.5 and hi clamps to 9, so the maximum is returned. The result
     * is truncated by toLong.
     */
    private fun percentile(sortedAsc: List<Long>, p: Double): Long {
        if (sortedAsc.isEmpty()) return 0
        val rank = (sortedAsc.size * p / 100.0)
        val lo = rank.toInt().coerceIn(0, sortedAsc.size - 1)
        val hi = (lo + 1).coerceIn(0, sortedAsc.size - 1)
        val frac = rank - lo
        return (sortedAsc[lo] * (1.0 - frac) + sortedAsc[hi] * frac).toLong()
    }

    override fun snapshot(): McpMetricsSnapshot {
        lock.acquire()
        try {
            return computeSnapshotLocked()
        } finally {
            lock.release()
        }
    }

    /**
     * Serializes a fresh snapshot taken under the lock.
     */
    override fun snapshotJson(): String = Json.encodeToString(McpMetricsSnapshot.serializer(), snapshot())

    /**
     * The caller must hold lock. Totals and successRate come from the session counters, but every
     * latency figure covers only the retained window. After 250 calls, totalCalls is 250 while
     * avgLatencyMs averages the last 200.
     */
    private fun computeSnapshotLocked(): McpMetricsSnapshot {
        if (recentCalls.isEmpty()) {
            return McpMetricsSnapshot(uptimeMs = uptimeMs())
        }

        val successRate = if (lifetimeTotal == 0L) 0.0 else lifetimeSuccess.toDouble() / lifetimeTotal
        val avgDuration = recentCalls.map { it.durationMs }.average().toLong()

        // Mean duration per tool name, over the retained window only.
        val perToolAvg = recentCalls
            .groupBy { it.toolName }
            .mapValues { (_, calls) -> calls.map { it.durationMs }.average().toLong() }

        val perToolBreakdown = recentCalls
            .groupBy { it.toolName }
            .mapValues { (name, calls) ->
                val durations = calls.map { it.durationMs }.sorted()
                val okCount = calls.count { it.success }
                ToolMetricsSummary(
                    toolName = name,
                    callCount = calls.size,
                    successCount = okCount,
                    failureCount = calls.size - okCount,
                    avgLatencyMs = durations.average().toLong(),
                    p95LatencyMs = percentile(durations, 95.0),
                    maxLatencyMs = durations.lastOrNull() ?: 0L,
                    minLatencyMs = durations.firstOrNull() ?: 0L,
                    totalTokenEstimate = calls.sumOf { it.tokenEstimate.toLong() },
                    errorRate = if (calls.isEmpty()) 0.0 else (calls.size - okCount).toDouble() / calls.size
                )
            }

        // Narrows the Long session counters to Int for the snapshot fields.
        return McpMetricsSnapshot(
            totalCalls = lifetimeTotal.toInt(),
            totalSuccesses = lifetimeSuccess.toInt(),
            totalFailures = lifetimeFailure.toInt(),
            successRate = successRate,
            avgLatencyMs = avgDuration,
            avgLatencyPerTool = perToolAvg,
            toolMetrics = perToolBreakdown,
            uptimeMs = uptimeMs()
        )
    }

    /**
     * Based on the system wall clock, so changing the device time shifts the reported uptime.
     */
    private fun uptimeMs(): Long {
        return Clock.System.now().toEpochMilliseconds() - startTime
    }

    private companion object {
        const val LOG_TAG = "McpMetrics"
        /**
         * The deque keeps 200 records for stats, while the live feed shows only the newest 100 of
         * them.
         */
        const val MAX_RETAINED_RECORDS = 200
        const val RECENT_CALLS_SHOWN = 100
        /** Input-length cap for token estimation on very large results. */
        const val TOKEN_ESTIMATE_INPUT_CAP = 1_000_000
    }
}
