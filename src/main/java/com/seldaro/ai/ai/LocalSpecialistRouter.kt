package com.seldaro.ai.ai

import kotlinx.coroutines.flow.StateFlow

/**
 * Picks the right catalog entry for a [ModelTask] given the current install set.
 *
 * Pure, side-effect-free: it only reads the installed ids and the static catalog.
 */
class LocalSpecialistRouter(private val installedFlow: StateFlow<Set<String>>) {

    /**
     * Best entry to use for [task] given currently-installed ids.
     *
     * Picks tiny-stack specialists first when both a tiny and a full-tier
     * candidate are installed. If none is installed, returns the first
     * tiny-stack candidate for the task, or null if there is none.
     */
    fun resolve(task: ModelTask): ModelCatalogEntry? =
        LocalModelCatalog.bestFor(task, installedFlow.value)

    /** Id of the entry [resolve] picks, or null. */
    fun resolveId(task: ModelTask): String? = resolve(task)?.id

    /** Whether *any* installed model covers [task]. */
    fun isInstalled(task: ModelTask): Boolean {
        // The flow value is read once, so the whole check runs against one consistent snapshot
        // even if the install set changes meanwhile.
        val installed = installedFlow.value
        // This counts only models that are actually installed. Unlike resolve, it ignores the
        // not-installed tiny-stack suggestion, so resolve can return non-null while this returns
        // false.
        return LocalModelCatalog.forTask(task).any { it.id in installed }
    }

    /** Whether each [ModelTask] is covered by an installed model. */
    fun coverage(): Map<ModelTask, Boolean> =
        ModelTask.entries.associateWith { isInstalled(it) }
}
