package com.seldaro.ai.agent

/**
 * Pure routing core.
 *
 * Decides whether a requested model is kept as-is or rerouted to the best
 * available tool-capable model.
 *
 * Design invariants:
 *  - Stateless
 *  - Unknown capability (`requestedCapable == null`) does NOT trigger a reroute
 *  - Tool-capable requests are never re-routed
 *  - Preferred-provider rule: prefer same provider as the requested model
 *  - The requested model itself is never a reroute candidate
 */
object ToolCapabilityRouter {

    /**
     * Order in the `available` list decides ties: the first matching candidate wins.
     */
    data class Candidate(
        val id: String,
        val provider: String,
        val toolCapable: Boolean,
    )

    /** Result of a routing decision. */
    sealed interface Decision {
        /** Request can be used as-is (tool-capable or unknown capability). */
        data class Keep(val model: String) : Decision

        /** Request should be replaced with [to]. */
        data class Reroute(val from: String, val to: String) : Decision

        /** Request is tool-incapable but no capable alternative exists. */
        data class NoCapableAlternative(val model: String) : Decision
    }

    /**
     * Route [requested] given its tool-capability and [available] models.
     *
     * @param requested  Model the caller wants to use.
     * @param requestedCapable  Whether the requested model supports tool calling
     *   (`null` means unknown — treated as capable, no reroute).
     * @param available  Models that the caller knows about.
     */
    fun route(
        requested: String,
        requestedCapable: Boolean?,
        available: List<Candidate>,
    ): Decision {
        // Capable or unknown capability: never reroute.
        if (requestedCapable != false) return Decision.Keep(requested)

        // Requested is tool-incapable — find alternatives (never pick the requested model itself).
        val requestedProvider = available.find { it.id == requested }?.provider

        // The requested id is excluded even if `available` lists it as toolCapable, so a stale
        // flag cannot reroute a model to itself.
        val capableAlternatives = available.filter { it.toolCapable && it.id != requested }
        // This covers an empty list and a list with only incapable models; in both cases no Keep
        // is returned.
        if (capableAlternatives.isEmpty()) return Decision.NoCapableAlternative(requested)

        // Prefer same provider as requested; fall back to any capable model.
        val target = capableAlternatives.firstOrNull { it.provider == requestedProvider }
            ?: capableAlternatives.first()

        // If `requested` is not in `available`, its provider is null and no candidate matches, so
        // the first capable entry wins. Example: [a/p1 capable, b/p2 capable] with requested on p2
        // gives b.
        return Decision.Reroute(from = requested, to = target.id)
    }
}
