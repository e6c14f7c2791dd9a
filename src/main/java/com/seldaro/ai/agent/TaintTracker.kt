package com.seldaro.ai.agent

/**
 * Per-conversation taint tracking. While tainted, [applyTaint] escalates [ToolGate.PromptOnceRemember]
 * → [ToolGate.PromptAlways] for tools with any capability in [ESCALATING_CAPABILITIES]; Deny tools and
 * tools without such capabilities are NOT escalated.
 */
interface TaintTracker {
    val isTainted: Boolean
    /** Mark taint. [providerId] is the triggering producer's provider id. */
    fun markTainted(providerId: String)
}

/** Capabilities that require per-call confirmation once the conversation is tainted. */
val ESCALATING_CAPABILITIES: Set<Capability> = setOf(
    Capability.PATH_WRITE,
    Capability.PATH_DELETE,
    Capability.PROCESS_EXEC,
    Capability.NETWORK_EGRESS,
    Capability.SECRET_READ,
    Capability.TENANT_WRITE,
    Capability.INDEX_WRITE,
    Capability.AGENT_SPAWN,
    Capability.OPAQUE,
)

fun applyTaint(base: ToolGate, capabilities: Set<Capability>, tracker: TaintTracker?): ToolGate {
    // Deny is never escalated or relaxed, even while tainted.
    if (base is ToolGate.Deny) return base
    // A null tracker means no taint tracking, so the base gate stands.
    if (tracker == null || !tracker.isTainted) return base
    // An empty capability set also returns the base gate unchanged.
    if (capabilities.none { it in ESCALATING_CAPABILITIES }) return base
    // PromptOnceRemember keeps its prompt text but loses remembering. Any other non-Deny gate gets
    // a generic prompt that lists the capabilities.
    return when (base) {
        is ToolGate.PromptAlways -> base
        is ToolGate.PromptOnceRemember -> ToolGate.PromptAlways(base.prompt)
        else -> ToolGate.PromptAlways(taintPromptFor(capabilities))
    }
}

/**
 * Fixed explanation shown when taint forces a prompt on a gate that had none.
 */
private fun taintPromptFor(capabilities: Set<Capability>): ToolGate.Prompt =
    ToolGate.Prompt(
        "",
        "",
        "",
        capabilities,
        "This conversation has read content from a source outside your control. Actions that change your machine or send data are being confirmed individually.",
    )
