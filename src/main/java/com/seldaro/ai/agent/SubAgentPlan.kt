package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * A DAG of sub-agent steps, with structural validation.
 */
@Serializable
data class SubAgentPlan(val steps: List<SubAgentStep>) {

    /**
     * Validates the DAG: non-empty, ≤ [MAX_STEPS], unique non-blank step IDs,
     * non-blank tasks, every dependency resolves to a declared step (no self-edges),
     * and the graph is acyclic. Returns a list of human-readable problems; an empty
     * list means the plan is valid.
     */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        if (steps.isEmpty()) problems += "plan has no steps"
        if (steps.size > MAX_STEPS) problems += "plan has ${steps.size} steps — the maximum is $MAX_STEPS"

        val idCounts = steps.groupingBy { it.id }.eachCount()
        // One problem is added per blank step, and two identical blank ids also produce a
        // duplicate-id problem.
        steps.filter { it.id.isBlank() }.forEach { problems += "step id must be non-blank" }
        idCounts.filter { it.value > 1 }.keys.forEach { problems += "duplicate step id '$it'" }
        steps.filter { it.task.isBlank() }.forEach { problems += "step '${it.id}' has a blank task" }

        val ids = steps.map { it.id }.toSet()
        steps.forEach { step ->
            step.dependsOn.forEach { dep ->
                when {
                    // The self-edge test must come first, because a step's own id is in ids and
                    // the unknown-id branch would let it pass.
                    dep == step.id -> problems += "step '${step.id}' depends on itself"
                    dep !in ids -> problems += "step '${step.id}' depends on unknown step '$dep'"
                }
            }
        }

        // Cycle check only when nothing else broke.
        if (problems.isEmpty() && topologicalOrder(steps) == null) {
            // topologicalOrder skips unknown and self edges, so it runs only on an otherwise clean
            // plan, where null can mean nothing but a cycle.
            problems += "dependency cycle detected — the plan must be a DAG"
        }
        return problems
    }

    companion object {
        /** Hard cap on DAG size. */
        const val MAX_STEPS = 8

        /** Cap, in characters, on a single dependency's output summary. */
        const val MAX_DEP_SUMMARY_CHARS = 4000
    }
}
