package com.seldaro.ai.agent

/**
 * Invariant checks for the catalog a model is about to be shown.
 */
object ToolCatalogInvariants {

    /**
     * Tool names that occur more than once within a single surface/platform view,
     * mapped to the surfaces where the collision occurs (one entry per colliding platform).
     */
    fun ambiguousNames(catalog: ToolCatalog): Map<String, List<ToolSurfaceId>> {
        val bySurface = mutableMapOf<String, MutableList<ToolSurfaceId>>()
        for (surface in ToolSurfaceId.entries) {
            for (platform in PlatformId.entries) {
                // Defaults mean no profile and no token cap, so the full view is checked for
                // duplicate names.
                val names = catalog.visibleTo(surface, platform).groupingBy { it.name }.eachCount()
                for ((name, count) in names) {
                    // A surface is added once per colliding platform and can appear several times.
                    if (count > 1) bySurface.getOrPut(name) { mutableListOf() }.add(surface)
                }
            }
        }
        return bySurface
    }
}
