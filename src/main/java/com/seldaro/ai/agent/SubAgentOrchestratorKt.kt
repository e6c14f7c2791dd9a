@file:JvmName("SubAgentOrchestratorKt")

package com.seldaro.ai.agent

/**
 * Renders a plan's step results into a single text blob: a count line, then each step's
 * status, usage and indented summary.
 */
fun renderStepResults(results: List<StepResult>): String {
    return buildString {
        // A status outside these three counts only toward the total.
        val ok = results.count { it.status == "ok" }
        val failed = results.count { it.status == "failed" }
        val skipped = results.count { it.status == "skipped" }
        append("Plan finished: $ok ok, $failed failed, $skipped skipped (of ${results.size} step(s)).")
        append('\n')
        for (result in results) {
            append('\n')
            append("step '${result.id}' — ${result.status} (tool calls: ${result.toolCallCount}, ~tokens: ${result.tokensEstimate})")
            append('\n')
            // Every summary line is indented two spaces. `trimEnd` then drops the trailing
            // newline.
            for (line in result.summary.lines()) {
                append("  ").append(line)
                append('\n')
            }
        }
    }.trimEnd()
}
