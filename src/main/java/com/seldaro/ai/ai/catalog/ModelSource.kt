package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelTask

interface ModelSource {
    /**
     * ModelSourceRegistry.byId looks up sources by this value.
     */
    val id: String
    val displayName: String

    /**
     * ModelSourceRegistry.available counts a throw here as unavailable, so an implementation may
     * throw instead of returning false.
     */
    suspend fun isAvailable(): Boolean

    /** Query source with optional task filter, page 0-indexed. */
    suspend fun search(query: String, task: ModelTask? = null, page: Int = 0): List<ModelCatalogEntry>

    /** Resolve raw metadata into candidate downloads + their licence. */
    suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult

    /**
     * Re-check the [candidate]'s revision pin against the source and return
     * the result as a [PinCrossCheck]. Default `UNAVAILABLE` for sources that
     * can't.
     */
    suspend fun crossCheckPin(candidate: ResolvedDownload): PinCrossCheck =
        PinCrossCheck.UNAVAILABLE
}
