package com.seldaro.ai.di

import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentOrchestrator
import com.seldaro.ai.agent.SubAgentPlan
import org.koin.core.scope.Scope

/**
 * Adapts [SubAgentOrchestrator.execute] to the `(plan, maxCallsPerStep, parentModel)` shape,
 * running each [SubAgentPlan] against the [AgentToolRegistry] resolved from [scope] and leaving
 * the orchestrator's token budget at its default.
 */
internal class AgentModulePlanRunner(
    private val orchestrator: SubAgentOrchestrator,
    private val scope: Scope,
) : suspend (SubAgentPlan, Int, String?) -> List<StepResult> {
    override suspend fun invoke(
        plan: SubAgentPlan,
        maxCallsPerStep: Int,
        parentModel: String?,
    ): List<StepResult> {
        // The registry is resolved on each invocation, not at construction, so each plan uses
        // whatever the scope holds at that moment.
        val registry = scope.get<AgentToolRegistry>()
        // The limit and model are named arguments, so the token budget stays at its default.
        return orchestrator.execute(
            plan,
            registry,
            planMaxToolCalls = maxCallsPerStep,
            parentModel = parentModel,
        )
    }
}
