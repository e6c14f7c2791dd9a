/*
 * Runs one approved tool call within toolTimeoutMs and wraps the result, or the error text, in a
 * ToolExecution tagged with the call's index.
 */
package com.seldaro.ai.agent

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Runs one approved call. Cancellation is rethrown; timeouts and other failures become error strings. */
internal suspend fun AgentLoop.runToolCall(
    outcome: ApprovalOutcome,
    verify: VerifyCollector,
    activeRegistry: Ref.ObjectRef<ToolRegistry>,
): ToolExecution = try {
    val raw = withTimeout(toolTimeoutMs) { executeToolCall(activeRegistry, outcome) }
    // The verify summary is attached only on success; the error paths pass null.
    ToolExecution(outcome.index, outcome.call, truncateToolResult(raw), verify.summary)
} catch (_: TimeoutCancellationException) {
    // This catch must stay above the CancellationException one, because
    // TimeoutCancellationException is a subtype and would otherwise be rethrown.
    ToolExecution(outcome.index, outcome.call, "Error: tool '${outcome.call.function.name}' timed out after ${toolTimeoutMs}ms", null)
} catch (e: CancellationException) {
    // Real cancellation is rethrown before the generic Exception catch, so it still stops the
    // loop.
    throw e
} catch (e: Exception) {
    ToolExecution(outcome.index, outcome.call, "Error: ${e.message}", null)
}
