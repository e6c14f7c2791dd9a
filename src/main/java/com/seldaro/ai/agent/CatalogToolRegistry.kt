package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

/**
 * [ToolRegistry] adapter over a [ToolCatalog].
 *
 * All three SPI methods are answered from ONE memoized snapshot, rebuilt whenever
 * `catalog.version` or the active model id changes, so every read reflects catalog reloads.
 *
 * Advertised definitions = `visibleToModel(surface, platform, activeModelId)`; approval, descriptors
 * and execution resolve against `visibleTo(surface, platform)`. `activeModelId` is a supplier
 * re-read on every access, so a model switch retargets the snapshot without rebuilding the
 * registry. A `null` model id is passed through to the catalog unchanged.
 */
class CatalogToolRegistry(
    private val catalog: ToolCatalog,
    private val surface: ToolSurfaceId,
    private val platform: PlatformId,
    private val modelIdSupplier: () -> String? = { null },
) : ToolRegistry {

    /**
     * Memoized (version, model) → resolved snapshot; all reads serve from it. Built on first read: the
     * model supplier reads AgentViewModel, which is still being built while its AgentLoop builds this.
     */
    private val snapshot by lazy { MutableStateFlow(build(catalog.version.value, modelIdSupplier())) }

    override fun toolDefinitions(): List<ToolDefinition> = current().definitions

    override fun requiresApproval(toolName: String): Boolean =
        current().reachable[toolName]?.requiresApproval ?: true

    override fun descriptor(toolName: String): ToolDescriptor? = current().descriptors[toolName]

    override suspend fun execute(name: String, arguments: JsonObject): String {
        val snap = current()
        // The model may address a tool by its canonical name OR a declared alias; resolve first so
        // an alias call runs through the tool's own timeout and handler.
        val def = snap.reachable[name]
            ?: snap.reachable.values.firstOrNull { name in it.aliases }
            ?: return "Unknown tool: $name"
        val timeout = def.timeoutMs
        if (timeout == Long.MAX_VALUE) return def.execute(arguments) // sentinel: no timeout
        return try {
            withTimeout(timeout) { def.execute(arguments) }
        } catch (e: TimeoutCancellationException) {
            "Error: tool '$name' timed out after ${timeout / 1000} seconds"
        }
    }

    private fun current(): Snapshot {
        val cached = snapshot.value
        val v = catalog.version.value
        val m = modelIdSupplier()
        if (cached.version == v && cached.modelId == m) return cached
        return build(v, m).also { snapshot.value = it }
    }

    private fun build(version: Long, modelId: String?): Snapshot {
        val perSurface = catalog.visibleTo(surface, platform)
        val reachable = catalog.visibleToModel(surface, platform, modelId)
        return Snapshot(
            version = version,
            modelId = modelId,
            definitions = reachable.map { it.toToolDefinition() },
            reachable = perSurface.associateBy { it.name },
            // descriptors classified from the CanonicalTool plus its built-in capabilities.
            descriptors = perSurface.associate {
                it.name to ToolClassifier.classify(
                    it.name,
                    it.description,
                    it.inputSchema,
                    it.provider,
                    builtinCapabilities = BuiltinToolCapabilities.of(it.name),
                )
            },
        )
    }

    private class Snapshot(
        val version: Long,
        val modelId: String?,
        val definitions: List<ToolDefinition>,
        val reachable: Map<String, CanonicalTool>,
        val descriptors: Map<String, ToolDescriptor>,
    )
}
