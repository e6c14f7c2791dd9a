package com.seldaro.ai.ai.routing

/**
 * What the agent should do about a task: answer directly, hand off to a
 * specialist agent, or decompose into subtasks. [ApproachPlanner] makes that
 * call from the request.
 */
sealed interface Approach {
    /** Answer in one direct pass. */
    data object Direct : Approach

    /** Hand off to a specialist agent by id. */
    data class Agent(val agentId: String) : Approach

    /** Decompose into subtasks and execute them in order (plan-execute). */
    data object Decompose : Approach
}
