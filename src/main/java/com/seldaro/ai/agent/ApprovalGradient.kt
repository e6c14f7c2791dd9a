package com.seldaro.ai.agent

object ApprovalGradient {

    const val PROMPTS_PER_SESSION_BUDGET = 3

    /**
     * Rules run in a fixed order and the first match returns, so reordering them changes which
     * refusal or prompt wins. Each decision names the rule that produced it.
     */
    fun decide(
        toolName: String,
        capabilities: Set<Capability>,
        grant: Set<Capability>,
        provider: ToolProviderIdentity,
        taint: TaintTracker? = null,
        indexContentDetected: Boolean = false,
        destinationHost: String? = null,
    ): GateDecision {

        val tier = provider.tier

        // Rule 1 — capability outside the grant. This is the load-bearing
        // refusal; it runs BEFORE anything else.
        val denied = capabilities - grant
        if (denied.isNotEmpty()) {
            // Sorted by name so the refusal text stays the same whatever the set's iteration
            // order.
            val names = denied.sortedBy { it.name }.joinToString(", ")
            return GateDecision(
                ToolGate.Deny(
                    "Refused: '$toolName' needs $names, which ${provider.displayName} is " +
                        "not granted on this surface.",
                ),
                GradientRule.CapabilityOutsideGrant,
            )
        }

        // Rule 2 — credential reads are reserved to built-ins.
        if (Capability.SECRET_READ in capabilities && tier != ToolTrustTier.FirstPartyBuiltin) {
            return GateDecision(
                ToolGate.Deny(
                    "Refused: reading credentials is reserved to built-in tools; " +
                        "${provider.displayName} is ${tier.name}.",
                ),
                GradientRule.SecretReadBelowBuiltin,
            )
        }

        // FirstPartyPack and every tier ranked at or above it count as first party.
        val firstParty = tier.rank >= ToolTrustTier.FirstPartyPack.rank

        // Rule 3 — index-derived content never reaches a third party silently.
        if (indexContentDetected && !firstParty) {
            return GateDecision(
                ToolGate.Deny(
                    "Refused: this call would send content the agent read from your machine to " +
                        "${provider.displayName}, which is not a first-party provider " +
                        "(IndexContentDetected).",
                ),
                GradientRule.IndexContentToNonFirstParty,
            )
        }

        // Rule 4 — the base gate for the tool's capability.
        val base = baseGate(toolName, capabilities, provider, destinationHost)

        // Rule 5 — a tainted conversation may escalate the base gate.
        val tainted = applyTaint(base.gate, capabilities, taint)
        // Any change the taint makes to the base gate is reported as TaintedEscalation rather than
        // under the capability rule.
        if (tainted != base.gate) {
            return GateDecision(tainted, GradientRule.TaintedEscalation)
        }
        // Only first-party providers reach this point, because rule 3 has already refused the
        // rest. Index content then forces a prompt on every call, even for tools that would
        // otherwise be allowed silently or remembered. A base gate that already prompts every time
        // keeps its own rule.
        if (indexContentDetected && base.gate !is ToolGate.PromptAlways) {
            return GateDecision(
                ToolGate.PromptAlways(
                    basePrompt(
                        toolName,
                        provider,
                        capabilities,
                        destinationHost,
                        "This call would send content the agent read from your machine this " +
                            "conversation.",
                    ),
                ),
                GradientRule.IndexContentToNonFirstParty,
            )
        }

        return base
    }

    /* ---------------- base gate by capability ---------------- */

    private fun baseGate(
        toolName: String,
        capabilities: Set<Capability>,
        provider: ToolProviderIdentity,
        destinationHost: String?,
    ): GateDecision {

        // Process execution runs a program on your machine. It is gated on
        // every call, with a prompt that tells you what is about to run.
        if (Capability.PROCESS_EXEC in capabilities) {
            // Checked first, so a set that also writes files, such as format_file, is prompted on
            // every call instead of being remembered.
            return GateDecision(
                ToolGate.PromptAlways(
                    basePrompt(
                        toolName,
                        provider,
                        capabilities,
                        destinationHost,
                        "Runs a program on your machine.",
                    ),
                ),
                GradientRule.ProcessExec,
            )
        }

        // Path mutation: prompt once per tool AND under the scoped path's directory.
        val mutatesPath = Capability.PATH_WRITE in capabilities ||
            Capability.PATH_DELETE in capabilities
        if (mutatesPath) {
            return GateDecision(
                ToolGate.PromptOnceRemember(
                    basePrompt(
                        toolName,
                        provider,
                        capabilities,
                        destinationHost,
                        "Creates, changes or deletes files.",
                    ),
                    GrantScope.ProviderToolPath,
                ),
                GradientRule.PathMutation,
            )
        }

        // Network egress: prompt once per tool + normalized host.
        if (Capability.NETWORK_EGRESS in capabilities) {
            // Reached only without exec, write or delete. deep_research lands here because
            // INDEX_READ adds no gate.
            return GateDecision(
                ToolGate.PromptOnceRemember(
                    basePrompt(
                        toolName,
                        provider,
                        capabilities,
                        destinationHost,
                        "Sends data off your machine.",
                    ),
                    GrantScope.ProviderToolHost,
                ),
                GradientRule.NetworkEgress,
            )
        }

        // Opaque capability set: we could not determine what the tool touches,
        // so we cannot classify it. “Unknown” never defaults to “allow”.
        if (Capability.OPAQUE in capabilities) {
            // This is the last prompting check. A set with none of these capabilities, for example
            // INDEX_WRITE or AGENT_SPAWN alone, or SECRET_READ on a built-in, falls through to a
            // silent Allow.
            return GateDecision(
                ToolGate.PromptOnceRemember(
                    basePrompt(
                        toolName,
                        provider,
                        capabilities,
                        destinationHost,
                        "We could not determine what this tool does.",
                    ),
                    GrantScope.ProviderTool,
                ),
                GradientRule.Opaque,
            )
        }

        // Read-only index work stays silent.
        return GateDecision(ToolGate.Allow, GradientRule.ReadOnly)
    }

    /**
     * The resulting prompt fills both action and tool with the tool name.
     */
    private fun basePrompt(
        toolName: String,
        provider: ToolProviderIdentity,
        capabilities: Set<Capability>,
        destinationHost: String?,
        summary: String,
    ) = promptFor(toolName, provider, capabilities, destinationHost, summary)

    /* ---------------- helpers ---------------- */

    private fun promptFor(
        toolName: String,
        provider: ToolProviderIdentity,
        capabilities: Set<Capability>,
        destinationHost: String?,
        summary: String,
    ) = ToolGate.Prompt(
        toolName = toolName,
        toolDisplayName = toolName,
        providerDisplayName = provider.displayName,
        capabilities = capabilities,
        effectSummary = summary,
        destination = destinationHost,
    )
}
