/*
 * Starts one coroutine per approved call on Dispatchers.Default and waits for all of them, so
 * results keep the input order.
 */
package com.seldaro.ai.agent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Runs the approved calls concurrently. Results come back in input order. */
internal suspend fun AgentLoop.runToolCalls(
    approvedCalls: List<ApprovalOutcome>,
    activeRegistry: Ref.ObjectRef<ToolRegistry>,
): List<ToolExecution> = coroutineScope {
    approvedCalls
        .map { outcome ->
            val verify = VerifyCollector()
            // Each call gets its own fresh VerifyCollector in its coroutine context. runToolCall
            // then reads that collector's summary.
            async(Dispatchers.Default + verify) { runToolCall(outcome, verify, activeRegistry) }
        }
        .awaitAll()
}
