package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/** One step of a multi-step sub-agent.
 *
 * @property id step id within the plan
 * @property task natural-language task description for this step
 * @property agentId optional: use this agent's definition; null = built-in sub-agent defaults
 * @property dependsOn ids of steps this step depends on
 * @property filesFromSteps whether upstream step artifacts are injected into this step
 */
@Serializable
data class SubAgentStep(
    val id: String,
    val task: String,
    val agentId: String? = null,
    val dependsOn: List<String> = emptyList(),
    val filesFromSteps: Boolean = true,
)
