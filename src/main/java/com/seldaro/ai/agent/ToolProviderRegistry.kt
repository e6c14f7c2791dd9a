package com.seldaro.ai.agent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Aggregates providers into one canonical catalog. Refresh re-lists every
 * source and publishes a new catalog (and bumps the version) only when the
 * merged declarations changed.
 */
class ToolProviderRegistry(
    private val sources: List<ToolSource>,
) : ToolCatalog {

    private val _tools = MutableStateFlow(merge(sources.map { it.seed() }))
    override val tools: StateFlow<List<CanonicalTool>> = _tools.asStateFlow()

    private val _version = MutableStateFlow(1L)
    override val version: StateFlow<Long> = _version.asStateFlow()

    override suspend fun refresh(reason: String) {
        // A source that throws falls back to its seed tools, so one misbehaving
        // source never takes down the whole catalog.
        val perSource = sources.map { source -> runCatching { source.list() }.getOrElse { if (it is CancellationException) throw it else source.seed() } }
        val merged = merge(perSource)
        val current = _tools.value
        // Compares declarations rather than whole tools, so a refresh that changes nothing
        // declared neither republishes the catalog nor bumps the version.
        if (merged.map { it.declaration() } != current.map { it.declaration() }) {
            _tools.value = merged
            _version.value = _version.value + 1
        }
    }

    override fun find(name: String): CanonicalTool? = _tools.value.firstOrNull { it.answersTo(name) }

    override fun visibleTo(
        surface: ToolSurfaceId,
        platform: PlatformId,
        profile: ToolProfile?,
        maxToolTokens: Int,
    ): List<CanonicalTool> {
        // Step 1 — structural filter: surface/platform membership and the COMPACT
        // core-set gate.
        val eligible = _tools.value.filter { tool ->
            surface in tool.surfaces && platform in tool.platforms &&
                (profile != ToolProfile.COMPACT || ToolBudget.isCore(tool.name))
        }
        // Int.MAX_VALUE means no ceiling, so ranking is skipped.
        if (maxToolTokens == Int.MAX_VALUE) return eligible
        // Step 2 — token ceiling: admit by ToolBudget.rankOf ascending until the
        // running estimate crosses the ceiling (the first tool is always admitted).
        // Survivors keep catalog order.
        var used = 0
        val admittedTools = ArrayList<CanonicalTool>()
        for (tool in eligible.sortedBy { ToolBudget.rankOf(it.name) }) {
            used += ToolBudget.estimateTokens(tool)
            // The running total already includes this tool, so the tool that crosses the ceiling
            // is dropped and the loop stops. Example: with a ceiling of 100 and estimates of 60
            // then 50, only the first is admitted, since 110 > 100.
            if (used > maxToolTokens && admittedTools.isNotEmpty()) break
            admittedTools.add(tool)
        }
        val admitted = admittedTools.mapTo(HashSet<String>(admittedTools.size)) { it.name }
        // Re-filter the eligible list so survivors come back in catalog order, not rank order.
        return eligible.filter { it.name in admitted }
    }

    private fun merge(perSource: List<List<CanonicalTool>>): List<CanonicalTool> {
        // The sort is stable, so sources with equal priority keep their list order. The first
        // source visited owns a name's canonical slot.
        val order = sources.indices.sortedByDescending { sources[it].priority } // stable, deterministic
        val canonical = ArrayList<CanonicalTool>()
        val index = HashMap<String, Int>()
        for (sourceIndex in order) {
            for (tool in perSource[sourceIndex]) {
                val at = index[tool.name]
                if (at == null) {
                    index[tool.name] = canonical.size
                    canonical.add(tool)
                } else {
                    val winner = canonical[at]
                    val verdict = CLASS_A_PRECEDENCE[tool.name]
                    when {
                        verdict?.collapseNow == true ->
                            // collapse the duplicate into the winner
                            canonical[at] = winner.copy(
                                surfaces = winner.surfaces + tool.surfaces,
                                platforms = winner.platforms + tool.platforms,
                                aliases = winner.aliases + tool.aliases,
                            )
                        else -> {
                            // Without a collapse verdict the catalog can hold several entries for
                            // one name. The index keeps pointing at the first, and the added entry
                            // keeps its own platforms and aliases.
                            val extra = tool.surfaces - winner.surfaces
                            if (extra.isNotEmpty()) {
                                // Keep the duplicate for the surfaces the winner lacks.
                                canonical.add(tool.copy(surfaces = extra))
                            }
                        }
                    }
                }
            }
        }
        return canonical
    }
}
