/*
 * Serves the bundled LocalModelCatalog as a ModelSource that always reports itself available.
 * search returns one page of entries, narrowed by task when one is given and then filtered by a
 * case-insensitive substring match. resolve turns an entry into a single download candidate, and
 * refuses entries that lack URLs or a SHA-256.
 */
package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelTask

/**
 * Source adapter over the app's baked-in [LocalModelCatalog]. It needs no network and is
 * always available.
 */
class CuratedModelSource : ModelSource {

    override val id = ID
    override val displayName = "Bundled"

    override suspend fun isAvailable(): Boolean = true

    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        if (page > 0) return emptyList() // the baked-in set has no pages
        // A null task means the whole catalog; otherwise only the entries
        // LocalModelCatalog.forTask returns.
        val all = task?.let { LocalModelCatalog.forTask(it) } ?: LocalModelCatalog.all
        if (query.isBlank()) return all
        // For example, " Llama " becomes "llama", which matches a display name, family or
        // description containing "LLAMA" in any case.
        val needle = query.trim().lowercase()
        return all.filter {
            it.displayName.lowercase().contains(needle) ||
                it.family.lowercase().contains(needle) ||
                it.description.lowercase().contains(needle)
        }
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        if (entry.downloadUrls.isEmpty()) {
            return ModelResolveResult.Unsupported(
                "Catalog entry '${entry.id}' carries no download URL.",
            )
        }
        // A blank hash is refused, so every resolved download carries a SHA-256 to verify against.
        if (entry.sha256.isBlank()) {
            return ModelResolveResult.Unsupported(
                "Catalog entry '${entry.id}' carries no SHA-256; " +
                    "integrity verification is mandatory.",
            )
        }
        // recommendedIndex 0 points at the only candidate. Quantization is null when the entry
        // lists none.
        return ModelResolveResult.success(
            candidates = listOf(
                ResolvedDownload(
                    modelId = entry.id,
                    urls = entry.downloadUrls,
                    sizeBytes = entry.sizeBytes,
                    sha256 = entry.sha256,
                    license = entry.license,
                    // The first quantization the entry announces.
                    quantization = entry.quantizations.firstOrNull(),
                    estimatedMinRamGB = entry.minRamGB,
                ),
            ),
            recommendedIndex = 0,
            license = entry.license,
            sourceUrl = entry.sourceUrl,
        )
    }

    companion object {
        const val ID = "curated"
    }
}
