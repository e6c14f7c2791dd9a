/*
 * Runs LearnFromPr.ingestRecent in a loop on its own child scope, waiting pollIntervalMs between
 * ticks until stop cancels the job and scope. A tick that throws is logged, and the loop carries
 * on to the next tick.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically runs [LearnFromPr.ingestRecent] until stopped.
 */
class LearnFromPrScheduler(
    private val learnFromPr: LearnFromPr,
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val limitPerTick: Int = 50,
) {
    @Volatile
    private var job: Job? = null

    @Volatile
    private var scope: CoroutineScope? = null

    fun isRunning(): Boolean = job?.isActive == true

    fun start(parent: CoroutineScope) {
        // A second start while the loop is still active is ignored.
        if (isRunning()) return
        // The SupervisorJob is parented to the caller's Job, so cancelling the parent also ends
        // this loop.
        val ioScope = CoroutineScope(
            parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.Default
        )
        scope = ioScope
        job = ioScope.launch {
            while (isActive) {
                try {
                    val results = learnFromPr.ingestRecent(limit = limitPerTick)
                    // Counts commits that passed every early exit, even when dedup added nothing
                    // new.
                    val written = results.count { it.skipped == null }
                    if (written > 0) {
                        Logger.i("LearnFromPr", "Learn-from-PR ingest tick wrote $written commit(s)")
                    }
                } catch (e: Exception) {
                    Logger.w("LearnFromPr", "Learn-from-PR tick failed: ${e.message}", e)
                }
                // The delay comes after each tick, so the first ingest runs as soon as start is
                // called.
                delay(pollIntervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        scope?.cancel()
        scope = null
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, or 30 minutes.
         */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 30 * 60 * 1_000L
    }
}
