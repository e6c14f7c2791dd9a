@file:JvmName("SubAgentPlanKt")

package com.seldaro.ai.agent

/**
 * Returns [steps] topologically ordered (dependencies before dependents), or `null` if
 * the dependency graph has a cycle. Kahn's algorithm; ties broken by original order so
 * the result is deterministic.
 */
internal fun topologicalOrder(steps: List<SubAgentStep>): List<SubAgentStep>? {
    val byId = steps.associateBy { it.id }
    // Only count edges to known ids; unknown ids are reported by validate(), not here.
    val inDegree = steps.associate { step ->
        step.id to step.dependsOn.count { it in byId && it != step.id }
    }.toMutableMap()
    val dependents = mutableMapOf<String, MutableList<String>>()
    steps.forEach { step ->
        step.dependsOn.filter { it in byId && it != step.id }.forEach { dep ->
            dependents.getOrPut(dep) { mutableListOf() } += step.id
        }
    }
    // A FIFO queue seeded in input order keeps ties in their original order. Example: A, B(A),
    // C(A,B) start with in-degrees 0, 1, 2 and come out as A, B, C.
    val ready = ArrayDeque(steps.filter { inDegree[it.id] == 0 }.map { it.id })
    val order = mutableListOf<SubAgentStep>()
    while (ready.isNotEmpty()) {
        val id = ready.removeFirst()
        order += byId.getValue(id)
        dependents[id].orEmpty().forEach { dep ->
            val remaining = inDegree.getValue(dep) - 1
            inDegree[dep] = remaining
            if (remaining == 0) ready.addLast(dep)
        }
    }
    // A shorter order means some steps never reached in-degree zero because they sit on or behind
    // a cycle.
    return if (order.size == steps.size) order else null
}
