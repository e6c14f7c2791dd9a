package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry

/**
 * A [ModelSource] backed by a local model manager, which fetches the model
 * itself instead of handing out a download.
 */
interface ManagedModelSource : ModelSource {
    /** What it says on the label in the UI and in conversation. */
    val managerName: String

    /** What fetching this model involves, before the user does it. */
    suspend fun inspect(entry: ModelCatalogEntry): ManagedInspection

    /** Ask the manager to fetch [entry], reporting progress as text. */
    suspend fun pull(
        entry: ModelCatalogEntry,
        onProgress: (String) -> Unit,
    ): ManagedPullResult
}
