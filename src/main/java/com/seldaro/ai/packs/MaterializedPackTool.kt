package com.seldaro.ai.packs

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * A materialized, callable view of one pack tool — what the concierge actually offers to the model.
 */
class MaterializedPackTool(
    val manifest: DomainPackManifest,
    val spec: PackToolSpec,
    private val executor: PackToolExecutor,
) {
    /** Wall-clock budget for one call, in milliseconds. */
    val timeoutMs: Long = 30_000L

    val name: String get() = spec.name

    /**
     * Approval follows readOnly alone. Any tool declared readOnly = false needs approval, and one
     * declared readOnly = true never does.
     */
    val requiresApproval: Boolean get() = !spec.readOnly

    /** Project to the model-facing [ToolDefinition]. */
    fun toToolDefinition(): ToolDefinition = ToolDefinition(
        name = spec.name,
        description = spec.description,
        parameters = spec.toInputSchema(),
    )

    suspend fun execute(args: JsonObject): String = executor.execute(manifest, spec, args)
}
