/*
 * Merges two tool registries into one, where a name defined locally hides the same name remotely.
 * Each call reads a cached index of definitions and name-to-owner routing. The index is rebuilt
 * from both registries once the version flow has moved past the index's stamp.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Combines a [local] and a [remote] tool registry into one; the index of tools is rebuilt
 * whenever [version] changes.
 */
class CompositeToolRegistry(
    private val local: ToolRegistry,
    private val remote: ToolRegistry,
    private val version: StateFlow<Long>,
) : ToolRegistry {

    /**
     * Built eagerly, so both registries are queried once at construction.
     */
    private val index = MutableStateFlow(build(version.value))

    override fun toolDefinitions(): List<ToolDefinition> = current().definitions

    override fun requiresApproval(toolName: String): Boolean =
        (current().owners[toolName] ?: local).requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? =
        current().owners[toolName]?.descriptor(toolName)

    /**
     * Local tools win on name collision; names owned by neither side fall back to the local registry.
     */
    override suspend fun execute(name: String, arguments: JsonObject): String =
        (current().owners[name] ?: local).execute(name, arguments)

    private fun current(): Index {
        val snapshot = index.value
        val latest = version.value
        // The index is rebuilt only when the version differs; otherwise the cached index is
        // reused.
        if (snapshot.version == latest) return snapshot
        return build(latest).also { index.value = it }
    }

    private fun build(v: Long): Index {
        val localDefs = local.toolDefinitions()
        val localNames = localDefs.mapTo(HashSet(localDefs.size)) { it.name }
        // Remote names already defined locally are dropped, so there are no duplicates: local
        // {a,b} with remote {b,c} gives a,b,c, with b routed to local.
        val remoteDefs = remote.toolDefinitions().filterNot { it.name in localNames }
        val owners = buildMap<String, ToolRegistry>(localDefs.size + remoteDefs.size) {
            localDefs.forEach { put(it.name, local) }
            remoteDefs.forEach { put(it.name, remote) }
        }
        // The index is stamped with the version it was requested for.
        return Index(v, localDefs + remoteDefs, owners)
    }

    private class Index(
        val version: Long,
        val definitions: List<ToolDefinition>,
        val owners: Map<String, ToolRegistry>,
    )
}
