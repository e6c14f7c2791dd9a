/*
 * Merges resources and prompts from several context sources into observable flows. Construction
 * seeds both lists from each source's seed methods; refresh re-queries every source, falls back to
 * that source's seeds when it fails, and publishes only when declarations differ. Lookups read
 * whatever list is current. Both merges visit sources by descending priority, so the first claim
 * to a URI, alias or prompt name wins.
 */
package com.seldaro.ai.mcp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContextProviderRegistry(
    private val sources: List<ContextSource>,
) : McpResourceCatalog, PromptCatalog {

    private val _resources = MutableStateFlow(mergeResources(sources.map { it.seedResources() }))
    private val _prompts = MutableStateFlow(mergePrompts(sources.map { it.seedPrompts() }))
    /**
     * Starts at 1 and grows only when refresh publishes a change.
     */
    private val _version = MutableStateFlow(1L)

    override val resources: StateFlow<List<ContextResource>> = _resources.asStateFlow()
    override val prompts: StateFlow<List<ContextPrompt>> = _prompts.asStateFlow()
    override val version: StateFlow<Long> = _version.asStateFlow()

    /**
     * Scans in merged priority order, so an earlier resource shadows later matches.
     */
    override fun find(uri: String): ContextResource? =
        _resources.value.firstOrNull { it.answersTo(uri) }

    override fun findPrompt(name: String): ContextPrompt? =
        _prompts.value.firstOrNull { it.name == name }

    override suspend fun refresh(reason: String) {
        // runCatching also traps CancellationException, so it is rethrown to keep coroutine
        // cancellation working; other failures keep that source's seed entries.
        val newResources = mergeResources(
            sources.map { source -> runCatching { source.listResources() }.getOrElse { if (it is CancellationException) throw it; source.seedResources() } }
        )
        val newPrompts = mergePrompts(
            sources.map { source -> runCatching { source.listPrompts() }.getOrElse { if (it is CancellationException) throw it; source.seedPrompts() } }
        )
        // No-op (and no version bump) when neither set changed.
        val oldResources = _resources.value.map { it.declaration() }
        val newResourceDecls = newResources.map { it.declaration() }
        val oldPrompts = _prompts.value.map { it.declaration() }
        val newPromptDecls = newPrompts.map { it.declaration() }
        // List equality is order-sensitive, so a reordering alone counts as a change.
        if (oldResources == newResourceDecls && oldPrompts == newPromptDecls) return
        _resources.value = newResources
        _prompts.value = newPrompts
        // Both lists are set before the bump, so a version observer reads the new lists.
        _version.value += 1
    }

    /** Resources from all sources, deduplicated by URI/alias; higher-priority sources win. */
    private fun mergeResources(perSource: List<List<ContextResource>>): List<ContextResource> {
        // sortedByDescending is stable: priorities [1, 5, 5] give order [1, 2, 0], so ties keep
        // list order.
        val ordered = sources.indices.sortedByDescending { sources[it].priority }
        val seen = HashSet<String>()
        val out = ArrayList<ContextResource>()
        for (i in ordered) {
            for (resource in perSource[i]) {
                if (resource.uri in seen) continue
                // An alias clash drops the whole resource, including its unclaimed URI.
                if (resource.aliases.any { it in seen }) continue
                seen += resource.uri
                seen += resource.aliases
                out += resource
            }
        }
        return out
    }

    /**
     * Prompts dedupe by name only.
     */
    private fun mergePrompts(perSource: List<List<ContextPrompt>>): List<ContextPrompt> {
        val ordered = sources.indices.sortedByDescending { sources[it].priority }
        val seen = HashSet<String>()
        val out = ArrayList<ContextPrompt>()
        for (i in ordered) {
            for (prompt in perSource[i]) {
                if (seen.add(prompt.name)) out += prompt // first occurrence in priority order wins
            }
        }
        return out
    }
}
