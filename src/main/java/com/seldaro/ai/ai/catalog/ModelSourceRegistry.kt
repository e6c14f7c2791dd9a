package com.seldaro.ai.ai.catalog

/** Registry of all model sources. */
class ModelSourceRegistry(private val sources: List<ModelSource>) {

    fun all(): List<ModelSource> = sources

    /**
     * If several sources share an id, the first in list order wins. An unknown id gives null.
     */
    fun byId(id: String): ModelSource? = sources.firstOrNull { it.id == id }

    /** Sources reporting themselves available; a failing check counts as unavailable. */
    suspend fun available(): List<ModelSource> =
        sources.filter { runCatching { it.isAvailable() }.getOrDefault(false) }
}
