package com.seldaro.ai.commerce

/**
 * Immutable snapshot with a separate loading flag per section. A policy alone makes isProvisioned
 * true, but isAgentOn stays false until some trigger is enabled.
 */
data class CommerceAgentState(
    val access: CommerceAccess = CommerceAccess.Unknown,
    val policy: CommerceAgentPolicy? = null,
    val pendingApprovals: List<AgentActionRequest> = emptyList(),
    val activity: List<AgentActionRecord> = emptyList(),
    val triggers: List<AgentTrigger> = emptyList(),
    val activityCursor: String? = null,
    val summary: CommerceAgentSummary? = null,
    val loadingApprovals: Boolean = false,
    val loadingActivity: Boolean = false,
    val loadingPolicy: Boolean = false,
    val loadingTriggers: Boolean = false,
    val loadingSummary: Boolean = false,
    val error: String? = null,
) {
    /** True when a policy or at least one trigger exists. */
    val isProvisioned: Boolean get() = policy != null || triggers.isNotEmpty()

    /** True when provisioned and at least one trigger is enabled. */
    val isAgentOn: Boolean
        get() = isProvisioned && triggers.any { it.enabled }

}
