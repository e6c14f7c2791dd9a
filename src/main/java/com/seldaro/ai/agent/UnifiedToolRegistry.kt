package com.seldaro.ai.agent

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the unified [ToolRegistry] an Agent run resolves every tool through,
 * layering — innermost to outermost — the base registry, self-verification,
 * the Pack-policy gate, the governance gate, hooks, agent scoping, the
 * capability ceiling, the optional chain guard, and finally
 * [PrincipalToolRegistry], which applies the principal→capability policy.
 */
fun buildToolRegistry(base: ToolRegistry, ctx: ExecutionContext): ToolRegistry {
    val verified = VerifyingToolRegistry(
        delegate = base,
        selfVerifier = ctx.services.selfVerifier,
        verifyFs = ctx.services.verifyFs,
        stagedReader = ctx.services.stagedReader,
        activeAgent = ctx.activeAgent,
        emitVerifyMessage = ctx.services.emitVerifyMessage,
    )
    val packPolicy = PackPolicyToolRegistry(verified)
    val policyEngine = GoverningToolRegistry(packPolicy, ctx)
    val hookScoped = HookingToolRegistry(policyEngine, ctx.services.hookRegistry)
    val capped = hookScoped.scopedTo(ctx.activeAgent, ctx.services.audit, ctx.principal)
    val ceiling = CapabilityCeilingToolRegistry(capped, ctx)
    // With chainGuard off, the ceiling layer feeds the principal layer directly.
    val chainGuarded = if (ctx.chainGuard) ChainGuardToolRegistry(ceiling, ctx.services.audit, ctx.principal) else ceiling
    // Each layer wraps the one before it, so reordering these lines changes the nesting listed
    // above; the principal layer is outermost.
    return PrincipalToolRegistry(chainGuarded, ctx.principal, ctx.services.agentExecutionEnabled, ctx.services.audit)
}

internal suspend fun recordVerifySummary(toolName: String, summary: String) {
    // Does nothing unless a VerifyCollector is in the coroutine context; a later record overwrites
    // an earlier one.
    currentCoroutineContext()[VerifyCollector]?.record(toolName, summary)
}

/**
 * The file a call operates on, drawn from its string arguments.
 * Descriptor-declared `pathArgs` are honored first; otherwise the first
 * string argument that looks like a path is used.
 */
internal fun firstPathIn(arguments: JsonObject, descriptor: ToolDescriptor?): String? {
    // Declared names are tried in order; a missing, blank or non-string value falls through to the
    // next name, then to the scan.
    descriptor?.pathArgs?.forEach { name ->
        (arguments[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { if (it.isNotBlank()) return it }
    }
    for ((_, value) in arguments) {
        val s = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
        if (looksLikeAPath(s)) return s
    }
    return null
}

/** Well-known argument names that carry an outbound host (see [outboundHostOf]). */
private val HOST_ARG_NAMES = setOf(
    "url", "uri", "endpoint", "host", "hostname", "webhook", "address",
)

/**
 * Reduces a call's outbound-host-bearing arguments (see [HOST_ARG_NAMES])
 * to a bare lowercase hostname — "http://host.example:443/path" and
 * "https://HOST.example" both reduce to "host.example". Returns null when no
 * such argument yields a non-blank host.
 */
internal fun outboundHostOf(arguments: JsonObject): String? {
    for ((name, value) in arguments) {
        // Names match case-insensitively, so "URL" also counts.
        if (name.lowercase() !in HOST_ARG_NAMES) continue
        val raw = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) continue
        val host = trimmed.substringAfter("://", trimmed)
            .substringBefore('/')
            .substringBefore('?')
            .substringAfterLast('@') // userinfo, if present
            .substringBefore(':') // port
            .trim()
        if (host.isNotEmpty()) return host.lowercase()
    }
    return null
}
