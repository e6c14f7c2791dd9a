/*
 * Keeps a job's log stream open, retrying after each failure until the stream ends normally or the
 * scope is no longer active. The wait sits in a Ref.LongRef shared with StreamLogsCollector, so
 * arriving lines can reset it.
 */
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ComputeJobViewModel.streamLogs(scope: CoroutineScope, jobId: String) {
    val backoffMs = Ref.LongRef()
    backoffMs.element = 1_000L
    var hadError = false

    // Reconnect after a failure, doubling the wait up to 30 seconds; a received line resets it.
    while (true) {
        // The first attempt starts without waiting; three failures in a row then wait 1s, 2s and
        // 4s.
        if (hadError) {
            delay(backoffMs.element)
            backoffMs.element = min(backoffMs.element * 2, 30_000L)
        }

        if (!scope.isActive) break

        try {
            ComputeJobNetwork.shared()
                .streamJobLogs(jobId)
                .collect(StreamLogsCollector(backoffMs, this))
            // A normal end of the stream stops retrying.
            break
        } catch (e: Throwable) {
            // Cancellation is rethrown so the loop ends instead of retrying.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobViewModel", "streamLogs disconnected for $jobId: ${e.message}", e)
            hadError = true
            repository.emitError("Log stream disconnected — reconnecting…")
        }
    }
}
