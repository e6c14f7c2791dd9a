package com.seldaro.ai.marketplace

import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.compute.feature.template.model.ComputeTemplate

/**
 * One installable marketplace template, joined with the
 * outcome of fetching/decoding its payload.
 */
data class MarketplaceListing(
    val template: ComputeTemplate,
    val kind: MarketplaceKind,
    /** The id the installed artifact will carry (agent id / manifest id), if the payload parsed. */
    val payloadId: String? = null,
    /** The version carried by the payload, if it parsed. */
    val payloadVersion: String? = null,
    /** Non-null when the payload could not be fetched or decoded. */
    val payloadError: String? = null,
    /** The decoded definition for an [MarketplaceKind.Agent] listing (null otherwise). */
    val agentDefinition: AgentDefinition? = null,
    /** The decoded manifest for a [MarketplaceKind.Pack] listing (null otherwise). */
    val packManifest: DomainPackManifest? = null,
    /** The version currently installed with the same id, or null if not present. */
    val installedVersion: String? = null,
    /** True when the id collides with a built-in (install would be blocked). */
    val collidesWithBuiltin: Boolean = false,
) {
    /**
     * Any installed version counts, whether it is older, equal or newer than the payload.
     */
    val isInstalled: Boolean get() = installedVersion != null

    /** True when the payload carries a strictly newer version than what's installed. */
    val updateAvailable: Boolean
        get() {
            // No update is reported when either version is missing, including when the payload
            // failed to parse.
            val installed = installedVersion ?: return false
            val available = payloadVersion ?: return false
            // Only a positive result counts, so equal versions, such as "1.2.0" against "1.2.0",
            // give false.
            return compareSemver(available, installed) > 0
        }
}
