/*
 * Keeps the agent list in a state flow that starts as the built-ins. register swaps a definition
 * in by id. loadUserAgents reads each .json file in a directory, decodes it, checks the required
 * fields and registers it as non-built-in, together with any provenance source. The directory and
 * file system are remembered so reload can rebuild the list from the built-ins and re-read the
 * same files.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loads [AgentDefinition]s from disk (user-authored) and built-ins, and
 * registers them.
 */
class AgentRegistryImpl : AgentRegistry {

    private val _agents = MutableStateFlow(builtinAgents())

    override val agents: StateFlow<List<AgentDefinition>> = _agents.asStateFlow()

    /**
     * Keys the serializer does not know are ignored and lenient parsing accepts relaxed JSON, so a
     * file with extra fields still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Directory the agent list was last loaded from (for [reload]). */
    private var lastAgentsDir: String? = null
    private var lastFileSystem: FileSystem? = null

    override fun list(): List<AgentDefinition> = _agents.value

    override fun get(id: String): AgentDefinition? = _agents.value.firstOrNull { it.id == id }

    override fun register(definition: AgentDefinition) {
        // Filtering then appending moves a re-registered id to the end of the list, and a user
        // file with a built-in's id replaces that built-in.
        _agents.value = _agents.value.filter { it.id != definition.id } + definition
    }

    override suspend fun loadUserAgents(agentsDir: String, fileSystem: FileSystem) {
        lastAgentsDir = agentsDir
        lastFileSystem = fileSystem

        val entries = try {
            fileSystem.listDirectory(agentsDir)
        } catch (e: Exception) {
            Logger.i("AgentRegistry", "No user agents directory at $agentsDir (${e.message})")
            return
        }
        // Any failure (unreadable or null content, undecodable JSON, blank required fields) logs
        // and skips only that file, while the remaining files still load.
        for (entry in entries) {
            if (entry.isDirectory || !entry.name.endsWith(".json")) continue
            val raw = try {
                fileSystem.readFile(entry.path)
            } catch (e: Exception) {
                Logger.e("AgentRegistry", "Skipping unreadable agent file ${entry.path}: ${e.message}")
                continue
            } ?: continue
            val definition = try {
                json.decodeFromString(AgentDefinition.serializer(), raw)
            } catch (e: Exception) {
                Logger.e("AgentRegistry", "Skipping malformed agent file ${entry.path}: ${e.message}")
                continue
            }
            if (definition.id.isBlank() || definition.displayName.isBlank() || definition.systemPrompt.isBlank()) {
                Logger.e(
                    "AgentRegistry",
                    "Skipping agent file ${entry.path}: id/displayName/systemPrompt must be non-blank",
                )
                continue
            }
            // User-loaded agents are never built-in; stamp where the agent came
            // from, from the file's own _provenance block. A missing/unreadable
            // block just omits the attribution; the agent itself still registers.
            register(definition.copy(isBuiltin = false, provenanceSource = provenanceSource(raw)))
        }
    }

    /** The `_provenance.source` of a raw agent-file string, or null. */
    private fun provenanceSource(raw: String): String? = try {
        // Reads the block from a generic JSON tree. A non-object root, a missing block or a
        // missing source gives null, and a non-primitive source throws and is caught below.
        val prov = (json.parseToJsonElement(raw) as? JsonObject)?.get("_provenance") as? JsonObject
        prov?.get("source")?.jsonPrimitive?.content
    } catch (e: Exception) {
        Logger.i("AgentRegistry", "No readable _provenance on agent file: ${e.message}")
        null
    }

    override suspend fun reload() {
        // Reset to built-ins, then re-load from previous dir.
        _agents.value = builtinAgents()
        // If loadUserAgents never ran, the list stays at the built-ins only.
        val dir = lastAgentsDir ?: return
        val fs = lastFileSystem ?: return
        loadUserAgents(dir, fs)
    }
}
