package com.seldaro.ai.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a [SubAgentPlan]: executes steps in dependency order, independent steps in parallel up
 * to [maxConcurrency] at a time, passes each step's summary to the steps that depend on it, and
 * records a failing step as a failed result instead of aborting the whole plan.
 */
class SubAgentOrchestrator(
    private val agentRegistry: AgentRegistry?,
    private val executor: SubAgentStepExecutor,
    private val maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY,
) {
    suspend fun execute(
        plan: SubAgentPlan,
        parentRegistry: ToolRegistry,
        planMaxToolCalls: Int = DEFAULT_PLAN_MAX_TOOL_CALLS,
        planMaxTokens: Int = DEFAULT_PLAN_MAX_TOKENS,
        parentModel: String? = null,
    ): List<StepResult> {
        val errors = plan.validate()
        require(errors.isEmpty()) { "Invalid plan: ${errors.joinToString("; ")}" }

        val stepCount = plan.steps.size
        // The plan budgets are split evenly, with a floor. For example, 40 tool calls over 3 steps
        // gives 13 each, and 200_000 tokens over 300 steps gives 666, which is raised to 1000. So
        // the combined total can exceed the plan budget.
        val perStepToolCalls = (planMaxToolCalls / stepCount).coerceAtLeast(1)
        val perStepTokens = (planMaxTokens / stepCount).coerceAtLeast(MIN_STEP_TOKENS)

        val order = topologicalOrder(plan.steps)
            ?: throw IllegalArgumentException("Invalid plan: dependency cycle detected")
        val resultsById = LinkedHashMap<String, StepResult>()

        coroutineScope {
            // The channel is unbounded, so `send` never suspends and a finished step never waits
            // on the loop.
            val completions = Channel<StepResult>(Channel.UNLIMITED)
            val pending = order.toMutableList()
            var running = 0
            while (resultsById.size < stepCount) {
                // Launch every step whose dependencies have finished, up to the concurrency cap.
                val iterator = pending.iterator()
                while (iterator.hasNext() && running < maxConcurrency) {
                    val step = iterator.next()
                    // A step that isn't ready is skipped rather than stopping the scan, so later
                    // independent steps still launch.
                    if (!step.dependsOn.all { it in resultsById }) continue
                    iterator.remove()
                    // Summaries are read before launch, from results already recorded. A failed
                    // dependency still passes its error summary along.
                    val depSummaries = step.dependsOn.map { it to resultsById.getValue(it).summary }
                    running++
                    launch {
                        completions.send(
                            runStep(step, depSummaries, parentRegistry, perStepToolCalls, perStepTokens, parentModel)
                        )
                    }
                }
                // This suspends until any step finishes. The next pass rescans `pending`, because
                // that result may unblock other steps.
                val completed = completions.receive()
                running--
                resultsById[completed.id] = completed
            }
        }

        // Results come back in plan order, not completion order.
        return plan.steps.map { resultsById.getValue(it.id) }
    }

    private suspend fun runStep(
        step: SubAgentStep,
        depSummaries: List<Pair<String, String>>,
        parentRegistry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String?,
    ): StepResult {
        // `agentId` resolves a profile from the registry: its systemPrompt heads the step's task
        // and it scopes the step's tool set. An unknown id is a step failure, never a silent
        // fall-back to an unscoped agent.
        var definition: AgentDefinition? = null
        // The `return` inside `let` exits `runStep` itself.
        step.agentId?.let { agentId ->
            definition = agentRegistry?.get(agentId)
                ?: return StepResult(
                    step.id, "failed",
                    "Error: unknown agent id '${agentId}' — not in the agent registry.",
                    toolCallCount = 0, tokensEstimate = 0,
                )
        }
        // The step runs against a chain-guarded copy of the parent registry, scoped to the definition.
        val stepRegistry = ChainGuardToolRegistry(parentRegistry).scopedTo(definition)

        val task = buildString {
            definition?.let { def ->
                append("──────── AGENT: ${def.displayName} (${def.id}@${def.version}) ────────")
                append('\n')
                append(def.systemPrompt.trim())
                append("\n\n")
            }
            if (depSummaries.isNotEmpty()) {
                append("Results from earlier plan steps you depend on:\n")
                for ((depId, summary) in depSummaries) {
                    append('\n')
                    append("--- step '").append(depId).append("' ---").append('\n')
                    // Each dependency summary is capped at 4000 characters.
                    append(summary.take(4000))
                    append('\n')
                }
                append('\n')
            }
            append(step.task)
        }

        return try {
            val execution = executor.execute(step, task, stepRegistry, maxToolCalls, maxTokens, parentModel.orEmpty())
            StepResult(
                id = step.id,
                status = if (execution.ok) "ok" else "failed",
                summary = execution.summary,
                toolCallCount = execution.toolCallCount,
                tokensEstimate = execution.tokensEstimate,
                transcript = execution.transcript,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope cancels normally instead of recording a
            // failure.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failed result with zero usage, so sibling steps keep
            // running.
            StepResult(
                id = step.id,
                status = "failed",
                summary = "Error: ${e.message ?: "step failed"}",
                toolCallCount = 0,
                tokensEstimate = 0,
            )
        }
    }

    companion object {
        const val DEFAULT_MAX_CONCURRENCY = 2
        const val DEFAULT_PLAN_MAX_TOOL_CALLS = 40
        const val DEFAULT_PLAN_MAX_TOKENS = 200_000
        // Floor for a single step's token budget so a many-step plan never splits to zero.
        const val MIN_STEP_TOKENS = 1000
    }
}
