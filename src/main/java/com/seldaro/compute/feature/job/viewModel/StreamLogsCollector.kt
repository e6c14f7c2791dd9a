/*
 * Handles each streamed log line by resetting the shared backoff to one second, clearing any shown
 * error, then appending the line.
 */
package com.seldaro.compute.feature.job.viewModel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StreamLogsCollector(
    private val backoffMs: Ref.LongRef,
    private val viewModel: ComputeJobViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        backoffMs.element = 1_000L
        viewModel.repository.emitError(null)
        viewModel.repository.appendLogs(listOf(value))
    }
}
