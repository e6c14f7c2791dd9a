/*
 * Wraps another ToolRegistry and runs every tool call through a series of checks before handing it
 * to the delegate. execute looks up the tool's descriptor, then checks in order: path arguments
 * against the jail roots, outbound egress, and an approval decision against a capability ceiling
 * narrowed by trust tier. Each refusal writes an audit event and returns an "Error:" string rather
 * than throwing. Prompts go through ask, which can store a remembered grant. After the delegate
 * runs, its output may taint the session, add read fingerprints, get audited and be framed by
 * provenance; definitions, approval flags and descriptors pass straight through.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.mcp.outbound.UntrustedFraming
import kotlinx.serialization.json.JsonObject

public class GoverningToolRegistry(
    internal val delegate: ToolRegistry,
    private val ctx: ExecutionContext,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()
    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)
    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // Descriptors from the context win over the delegate's. With neither, the call is treated
        // as coming from UNKNOWN_PROVIDER (DiscoveredRemote tier) with only the OPAQUE capability.
        val desc = ctx.services.descriptors[name] ?: delegate.descriptor(name)
        val identity = desc?.provider ?: UNKNOWN_PROVIDER
        val caps = desc?.capabilities ?: setOf(Capability.OPAQUE)

        val firstPartyBuiltin = identity.tier == ToolTrustTier.FirstPartyBuiltin
        // Jail roots and extra trusted dirs form one allowed set, and the mode comes from the
        // descriptor. On refusal the offending pointer is recorded as the only touched-path entry.
        val jail = sweepArguments(arguments, ctx.services.jailRoots + ctx.services.extraTrustedDirs, modeFor(desc))
        if (jail is PathJailVerdict.Refused) {
            record(name, identity, caps, arguments, decision = "denied", outcome = "path_jail", host = null, pathPointer = jail.pointer)
            return "Error: ${jail.reason}"
        }

        // The host is derived once and reused for the egress check, the approval decision, the
        // grant scope and every audit record below.
        val host = outboundHostOf(arguments)
        val egress = inspectEgress(host, arguments, firstPartyBuiltin)
        if (egress is EgressVerdict.Deny) {
            record(name, identity, caps, arguments, decision = "denied", outcome = egress.kind.name, host = host)
            return "Error: ${egress.reason}"
        }
        // A Prompt verdict does not stop the call here; it reaches ApprovalGradient only as this
        // flag.
        val egressPrompted = egress is EgressVerdict.Prompt

        // The effective ceiling folds trust in: a tool admitted at a low tier cannot hold what
        // that tier is not allowed.
        val ceiling = ctx.policy.capabilityCeiling intersect ctx.policy.trust.capabilitiesFor(identity.tier)

        // The decision carries the matched rule, whose name becomes the audit outcome when the
        // gate denies.
        val decision = ApprovalGradient.decide(name, caps, ceiling, identity, ctx.services.taint, egressPrompted, host)
        val gate = decision.gate
        if (gate is ToolGate.Deny) {
            record(name, identity, caps, arguments, decision = "denied", outcome = decision.rule.name, host = host)
            return "Error: ${gate.reason}"
        }

        // Without an approval port a call that passed the checks above skips the prompts; it still
        // runs through the same framing, taint and audit path as any other.
        val approval = ctx.services.approval

        if (approval != null) when (val g = gate) {
            is ToolGate.Deny -> {
                record(name, identity, caps, arguments, decision = "denied", outcome = decision.rule.name, host = host)
                return "Error: ${g.reason}"
            }
            is ToolGate.Allow -> Unit
            is ToolGate.PromptAlways -> {
                // With a null key, an AllowAndRemember answer is accepted but nothing is stored,
                // so PromptAlways asks again on every call.
                if (!ask(approval, g.prompt, key = null)) {
                    record(name, identity, caps, arguments, decision = "denied", outcome = "user_refused", host = host)
                    return USER_REFUSED
                }
            }
            is ToolGate.PromptOnceRemember -> {
                // The grant is bound to the provider surface fingerprint, the tool name and a
                // scope key built from the gate scope, the first path argument and the host. A
                // remembered grant therefore matches only that same combination.
                val key = GrantKey(
                    identity.surfaceFingerprint,
                    name,
                    ApprovalGrantStore.scopeKeyFor(
                        g.scope,
                        firstPathIn(arguments, desc),
                        host,
                    ),
                )
                // A missing grant store counts as not granted. An existing grant skips the prompt
                // entirely.
                val granted = ctx.services.grants?.isGranted(key) == true
                if (!granted && !ask(approval, g.prompt, key)) {
                    record(name, identity, caps, arguments, decision = "denied", outcome = "user_refused", host = host)
                    return USER_REFUSED
                }
            }
        }

        // The delegate runs only after every check has passed. If it throws, the exception
        // propagates and no success record is written.
        val output = delegate.execute(name, arguments)
        // Provenance depends on the trust tier alone, not on the tool or its output.
        val provenance = UntrustedFraming.provenanceFor(identity.tier)
        // Untrusted output taints the session.
        if (provenance == ContentProvenance.Untrusted) {
            ctx.services.taint?.markTainted(identity.providerId)
        }
        // Capture index-read fingerprints so a later call can be compared against them.
        if (Capability.PATH_READ in caps || Capability.INDEX_READ in caps) {
            // The whole output string is recorded. inspectEgress and EgressGuard later compare
            // argument bodies against these fingerprints.
            ctx.services.readFingerprints?.record(output)
        }
        // The "ungated" label keeps calls that skipped prompting distinguishable in the audit from
        // gate-approved ones.
        if (approval == null) record(name, identity, caps, arguments, decision = "ungated", outcome = "no_approval_port", host = host)
        else record(name, identity, caps, arguments, decision = decision.gate.decisionName(), outcome = "ok", host = host)
        // Output from an untrusted provider is framed before it reaches the model.
        return UntrustedFraming.frameIfUntrusted(output, provenance, identity.providerId, name, ctx.services.untrustedNonce())
    }

    /**
     * Returns true for Allow and AllowAndRemember and false for Deny. A grant is remembered only
     * when a key is given and a grant store exists.
     */
    private suspend fun ask(
        approval: ApprovalPort,
        prompt: ToolGate.Prompt,
        key: GrantKey?,
    ): Boolean {
        // Only real prompts reach here, so the meter counts exactly those.
        ctx.services.promptMeter?.recordPrompt()
        return when (val answer = approval.request(prompt)) {
            is ApprovalAnswer.Deny -> false
            is ApprovalAnswer.Allow -> true
            is ApprovalAnswer.AllowAndRemember -> {
                if (key != null) ctx.services.grants?.remember(key)
                true
            }
        }
    }

    /**
     * Egress check for this call. A first-party builtin is only checked for content the agent
     * has read appearing in its arguments (which asks for a prompt); any other tool goes through
     * the full [EgressGuard].
     */
    private fun inspectEgress(host: String?, arguments: JsonObject, firstPartyBuiltin: Boolean): EgressVerdict {
        // The arguments are serialized to JSON text, so the fingerprint and size checks see the
        // whole argument tree as one string.
        val body = arguments.toString()
        return if (firstPartyBuiltin) {
            if (ctx.services.readFingerprints?.matches(body) == true) {
                EgressVerdict.Prompt("IndexContentDetected: this call would send content the agent read from your machine this conversation")
            } else {
                EgressVerdict.Allow
            }
        } else {
            // A fresh guard is built per call from maxArgBytes and the union of the policy and
            // trust host allow-lists.
            EgressGuard(ctx.policy.trust.maxArgBytes, ctx.policy.allowedEgressHosts + ctx.policy.trust.allowedEgressHosts, ctx.services.readFingerprints)
                .inspect(host, body)
        }
    }

    private suspend fun record(
        name: String,
        identity: ToolProviderIdentity,
        caps: Set<Capability>,
        arguments: JsonObject,
        decision: String,
        outcome: String,
        host: String?,
        pathPointer: String = "",
    ) {
        // Without an audit sink nothing is recorded, and the call's result is unaffected.
        val audit = ctx.services.audit ?: return
        audit.record(
            ToolAuditEvent(
                eventName = "agent_tool_gate",
                toolName = name,
                providerId = identity.providerId,
                providerTier = identity.tier,
                surface = ctx.surfaceId,
                capabilities = caps,
                decision = decision,
                argDigest = argDigest(arguments),
                touchedPathHashes = if (pathPointer.isBlank()) emptyList() else listOf(pathPointer),
                destinationHosts = listOfNotNull(host),
                principalTokenId = ctx.principal.tokenId,
                appId = ctx.principal.appId,
                businessId = ctx.principal.businessId,
                traceId = ctx.principal.traceId,
                outcome = outcome,
            ),
        )
    }

    private companion object {
        /**
         * Starts with "Error:" like the other refusals, so callers see one uniform failure prefix.
         */
        const val USER_REFUSED: String = "Error: the user declined this action."

        /**
         * Prompt gates that reach a success record were approved by the user or by a stored grant,
         * hence "approved".
         */
        fun ToolGate.decisionName(): String = when (this) {
            is ToolGate.Allow -> "allowed"
            is ToolGate.Deny -> "denied"
            else -> "approved"
        }

        /** Fallback identity for a tool with no descriptor or no provider. */
        val UNKNOWN_PROVIDER = ToolProviderIdentity(
            providerId = "unknown",
            displayName = "an unidentified provider",
            tier = ToolTrustTier.DiscoveredRemote,
            origin = ProviderOrigin.DISCOVERED,
        )
    }
}
