package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads [AgentDefinition]s from disk (user-authored) and built-ins, and
 * registers them.
 */
interface AgentRegistry {
    /** Observable list of currently registered agents (built-ins + user). */
    val agents: StateFlow<List<AgentDefinition>>

    /** All currently registered agents, synchronously. */
    fun list(): List<AgentDefinition>

    /** Look up a registered agent by [id], or null if not found. */
    fun get(id: String): AgentDefinition?

    /** Register [definition], replacing any previously registered with the same id. */
    fun register(definition: AgentDefinition)

    /**
     * Load user-authored agent definitions (JSON) from the agents directory.
     */
    suspend fun loadUserAgents(agentsDir: String, fileSystem: FileSystem)

    /** Reset to the built-ins and reload user agents from the last loaded directory. */
    suspend fun reload()
}
