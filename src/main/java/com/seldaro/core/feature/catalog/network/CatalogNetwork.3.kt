package com.seldaro.core.feature.catalog.network

import com.seldaro.core.feature.catalog.model.Catalog
import com.seldaro.core.network.rest.BaseNetwork

/**
 * The callback methods delegate to the async variants, so both styles share one request path.
 */
class CatalogNetwork : BaseNetwork(), ICatalogNetwork {

    // On failure the callback receives an empty list.
    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(
        request: RetrieveCatalogRequest,
        onResult: (List<Catalog>) -> Unit
    ) {
        // A successful empty catalog and a failed request both reach the callback as an empty
        // list, so callers cannot tell them apart.
        onResult(retrieveAsync(request).getOrDefault(emptyList()))
    }

    // On failure the callback receives null.
    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(
        request: DeleteCatalogRequest,
        onResult: (CatalogResponse?) -> Unit
    ) {
        onResult(deleteAsync(request).getOrNull())
    }
}
