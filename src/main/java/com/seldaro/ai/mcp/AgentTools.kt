package com.seldaro.ai.mcp

import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.agent.renderStepResults
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sub-agent tools: `task` and `task_plan`.
 *
 * The runners are reached via the [ToolDispatcherImpl] they are wired into. If a runner isn't
 * wired (tool executed outside the app), the calls return a clean error ToolCallResult rather
 * than crashing.
 *
 * `task` starts a sub-agent on its first call; a follow-up call with a `session_id` (as the
 * `[session_id: …]` footer on an earlier result advertises) continues that same sub-agent.
 */

private val taskPlanJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** Default cap on a sub-agent's own tool calls when the caller doesn't set one. */
const val DEFAULT_SUB_AGENT_MAX_TOOL_CALLS = 20

// region Sub-agent tools (`task`, `task_plan`)

/**
 * `task` — runs a prompted sub-agent and returns its final text, plus a session footer when
 * the run has a session id.
 */
internal suspend fun ToolDispatcherImpl.handleTask(args: JsonObject?): ToolCallResult {
    val runner = subAgentRunner
        ?: return errorResult("Task tool not available: SubAgentRunner not wired (run inside the app).")
    // Null args and a missing prompt give the same error.
    if (args == null) return errorResult("Error: 'prompt' required")
    val prompt = args.stringOrNull("prompt")
        ?: return errorResult("Error: 'prompt' required")
    // A non-array `files` yields no files, and JSON null or object/array entries are dropped:
    // ["a.kt", 3, null, {}] → ["a.kt", "3"].
    val files = when (val f = args["files"]) {
        is JsonArray -> f.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        else -> emptyList()
    }
    // Only a null from intOrNull brings in the default of 20; zero or a negative count is passed
    // to the runner unchanged.
    val maxToolCalls = args.intOrNull("max_tool_calls") ?: DEFAULT_SUB_AGENT_MAX_TOOL_CALLS
    // A blank model is passed as null, the same as leaving it out.
    val model = args.stringOrNull("model")?.takeIf { s -> s.isNotBlank() }
    // `session_id` from an earlier `task` result's footer continues that sub-agent instead of
    // starting anew. The caller's token id rides along; it falls back to "local" when there is
    // no principal or its token id is blank.
    val sessionId = args.stringOrNull("session_id")?.takeIf { s -> s.isNotBlank() }
    val principal = currentPrincipal()
    val callerTokenId = (principal?.tokenId?.takeIf { s -> s.isNotBlank() } ?: "local")
    val result = runner.runOrContinue(
        prompt, files, maxToolCalls,
        parentModel = model, sessionId = sessionId, ownerKey = callerTokenId
    )
    // The footer advertises this exchange's session id so the caller's next task call can
    // continue it.
    val tail = result.sessionId?.let { session ->
        "\n\n[session_id: $session — pass this back as `session_id` on a follow-up `task` call to continue this same sub-agent with its context intact]"
    }
    // Without a session id the result is the final text alone.
    return textResult(result.finalText + (tail ?: ""))
}

/**
 * `task_plan` — runs the submitted [SubAgentPlan] via the wired plan runner and returns the
 * rendered per-step results.
 */
internal suspend fun ToolDispatcherImpl.handleTaskPlan(args: JsonObject?): ToolCallResult {
    val runner = planRunner
        ?: return errorResult("task_plan tool not available: PlanRunner not wired (run inside the app).")
    // `plan` arrives as either a JSON object or a JSON-encoded string. A JsonObject decodes
    // directly; a string is parsed first; anything else (absent/null/number/bool) yields null.
    val planElement = args?.get("plan")
    val plan: SubAgentPlan? = try {
        when {
            planElement is JsonObject -> taskPlanJson.decodeFromJsonElement(SubAgentPlan.serializer(), planElement)
            planElement is JsonPrimitive && planElement.isString ->
                taskPlanJson.decodeFromString(SubAgentPlan.serializer(), planElement.content)
            else -> null
        }
    } catch (e: Exception) {
        null  // malformed plan → the error branch below (no crash)
    }
    if (plan == null) {
        return errorResult("Error: 'plan' required — a SubAgentPlan object (or JSON string) with a 'steps' array")
    }
    // Every validation message is reported at once, joined with "; ".
    val invalid = plan.validate()
    if (invalid.isNotEmpty()) return errorResult("Error: invalid plan — ${invalid.joinToString("; ")}")
    // A missing, zero or negative max_tool_calls falls back to 40: -5 → 40, 12 → 12.
    val maxToolCalls = args?.let { it.intOrNull("max_tool_calls")?.takeIf { n -> n > 0 } } ?: 40
    val model = args?.let { it.stringOrNull("model") }?.takeIf { s -> s.isNotBlank() }
    // The CancellationException catch has to stay ahead of the generic one, or a cancelled run
    // would come back as an ordinary error result instead of propagating.
    return try {
        val deliverables = runner(plan, maxToolCalls, model)
        textResult(renderStepResults(deliverables))
    } catch (e: CancellationException) {
        throw e   // never swallow cancellation
    } catch (e: Exception) {
        errorResult("Error: plan execution failed: ${e.message ?: "unknown"}")
    }
}

// endregion
