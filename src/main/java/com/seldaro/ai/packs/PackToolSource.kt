package com.seldaro.ai.packs

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.PlatformId
import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolSource
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.ToolTrustTier

/**
 * Prefixed to the pack id to form the provider namespace, so pack id "billing" becomes
 * "pack:billing".
 */
const val PACK_PROVIDER_PREFIX = "pack:"

/** Priority of this source in the merged catalog. */
const val PACK_SOURCE_PRIORITY = 50

@JvmField
internal val PLATFORMS_ALL: Set<PlatformId> = PlatformId.entries.toSet()

// Surfaces a pack tool may be called from.
internal val PACK_SURFACES = setOf(
    ToolSurfaceId.IN_APP,
    ToolSurfaceId.TASK,
    ToolSurfaceId.LOCAL_API,
    ToolSurfaceId.HEADLESS,
    ToolSurfaceId.CLI,
    ToolSurfaceId.MCP_HTTP,
    ToolSurfaceId.MCP_STDIO,
    ToolSurfaceId.MOBILE_DEEPLINK,
)

/**
 * Contributes the enabled packs' declared tools to the catalog. Yields nothing while no
 * executor is available.
 */
class PackToolSource(
    private val enabledPacks: () -> List<DomainPackManifest>,
    private val executor: () -> PackToolExecutor?,
    override val priority: Int = PACK_SOURCE_PRIORITY,
) : ToolSource {
    override val id: String = "packs"

    override fun seed(): List<CanonicalTool> {
        // The executor is re-read on every seed, so while it is null this source contributes no
        // tools, and pack tools appear on the first seed after it becomes available.
        val exec = executor() ?: return emptyList()
        // The enabled packs are also re-read per seed, so enabling or disabling a pack takes
        // effect on the next seed.
        return enabledPacks().flatMap { manifest ->
            val identity = packProviderIdentity(manifest)
            manifest.materialize(exec).map { spec ->
                CanonicalTool(
                    name = spec.name,
                    description = spec.spec.description,
                    inputSchema = spec.toToolDefinition().parameters,
                    classification = packToolClassification(spec.spec.readOnly, spec.spec.method),
                    timeoutMs = spec.timeoutMs,
                    requiresApproval = spec.requiresApproval,
                    surfaces = PACK_SURFACES,
                    platforms = PLATFORMS_ALL,
                    provider = identity,
                    execute = { args -> spec.execute(args) },
                )
            }
        }
    }
}

/** The provider identity for an enabled pack; falls back to the pack id when the display name is blank. */
fun packProviderIdentity(manifest: DomainPackManifest): ToolProviderIdentity = ToolProviderIdentity(
    providerId = PACK_PROVIDER_PREFIX + manifest.id,
    displayName = manifest.displayName.ifBlank { manifest.id },
    tier = ToolTrustTier.FirstPartyPack,
    origin = ProviderOrigin.PACK,
)

/**
 * Derive the classification from the declaration: a read-only op is a pure read; the
 * idempotent HTTP verbs (PUT/PATCH/DELETE) are idempotent; any other mutation is
 * conservatively destructive.
 */
fun packToolClassification(readOnly: Boolean, method: String): ToolClassification = when {
    // Checked first, so a read-only declaration wins over any method, including DELETE.
    readOnly -> ToolClassification.ReadOnly
    // Uppercasing makes the verb match regardless of case, so "put" classifies like "PUT".
    method.uppercase() in setOf("PUT", "PATCH", "DELETE") -> ToolClassification.Idempotent
    else -> ToolClassification.Destructive
}
