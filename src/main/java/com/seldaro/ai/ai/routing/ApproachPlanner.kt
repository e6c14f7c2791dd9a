package com.seldaro.ai.ai.routing

/**
 * Rules-only approach planner. No LLM call — like [TaskClassifier], it stays
 * cheap and deterministic.
 *
 * Precedence: domain-specialist hand-off (only to agents actually [availableAgentIds])
 * > decomposition for broad/multi-step requests > direct answer.
 */
object ApproachPlanner {

    /** Specialist agent ids the planner may hand off to, in match priority. */
    private val AGENT_RULES: List<Pair<String, List<String>>> = listOf(
        "code-reviewer" to listOf("review", "code review", "audit", "look for bugs", "find bugs", "security review"),
        "test-writer" to listOf("write test", "write tests", "unit test", "add tests", "add a test", "test coverage"),
        "docs" to listOf("document ", "documentation", "kdoc", "javadoc", "docstring", "add comments", "write docs"),
        "migration" to listOf("migrate", "port to", "upgrade to", "convert to"),
        "store-operations" to listOf("orders", "refund", "inventory", "catalog", "checkout"),
        "school-assistant" to listOf("student", "gradebook", "report card", "grading", "attendance", "enrollment"),
    )

    /**
     * Matched as lowercase substrings. These only lead to Decompose when the message also
     * classifies as REASONING. "\n1." needs a preceding newline, so a list starting on the first
     * line matches only through "1)" or "2)".
     */
    private val MULTISTEP_SIGNALS = listOf(
        "and then", "step 1", "steps:", " then ", "after that", "finally,", "1)", "2)", "\n1.", "\n2.",
    )

    /** Broad-scope signals: phrases that imply a large sweep. */
    private val BROAD_SIGNALS = listOf(
        "across the codebase", "every file", "all files", "entire codebase", "whole project", "throughout the",
    )

    fun plan(message: String, availableAgentIds: Set<String>): Approach {
        val lc = message.lowercase()

        // Hand-off to a specialist agent when a domain signal matches and it's installed.
        for ((agentId, keywords) in AGENT_RULES) {
            // Rules are tried in list order and the first installed match wins. An uninstalled
            // agent is skipped, so a later rule can still match: "review the refund flow" goes to
            // code-reviewer if installed, else store-operations.
            if (agentId in availableAgentIds && keywords.any { it in lc }) {
                return Approach.Agent(agentId)
            }
        }

        // Decompose broad requests, and reasoning requests that are multi-step.
        val isReasoning = TaskClassifier.classify(message) == TaskClass.REASONING
        val hasMultistep = MULTISTEP_SIGNALS.any { it in lc }
        val isBroad = BROAD_SIGNALS.any { it in lc }
        // A broad signal alone decomposes; a multistep signal alone does not.
        if ((isReasoning && hasMultistep) || isBroad) return Approach.Decompose

        return Approach.Direct
    }
}
